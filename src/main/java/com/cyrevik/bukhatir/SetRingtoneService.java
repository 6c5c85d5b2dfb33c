/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * track, its asset folder and the sound type from the intent. copyToSharedStorage then writes the
 * bytes into the public folder for that type and adds a media store row, and the row's address
 * becomes the default sound. A missing item, a live stream, a failed insert, an IOException or a
 * RuntimeException all leave the result at BROADCAST_ERROR, and the one broadcast at the end
 * reports the outcome.
 */
package com.cyrevik.bukhatir;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound (RingtoneManager's types): it
 * copies the track to shared storage, registers the copy with the media store and sets it. It
 * reports RINGTONE_SET or ERROR on the local broadcast manager.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Intent extra keys and broadcast actions that callers and receivers must use exactly as
     * written.
     */
    public static final String AUDIO_ITEM = "com.cyrevik.bukhatir.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.cyrevik.bukhatir.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.cyrevik.bukhatir.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.cyrevik.bukhatir.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.cyrevik.bukhatir.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A request without a type sets the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the error result, so every early exit reports failure without extra code.
        String result = BROADCAST_ERROR;

        try {
            // A live stream has no finite file that could be copied.
            if (item != null && !item.type.isLiveStream()) {
                Uri sound = copyToSharedStorage(item, folder, type);

                // Null means the media store refused the row, so the default is left untouched.
                if (sound != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                    result = BROADCAST_RINGTONE_SET;
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Copies the track, an asset in folder or a file its address leads to, into the shared folder
     * for sounds of that type, and registers the copy with the media store. Returns the copy's
     * media store address, or null when it could not be registered.
     */
    private Uri copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        // RingtoneManager's type picks the public folder. Any other value, such as TYPE_ALL, falls
        // through to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentResolver resolver = getContentResolver();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // guessContentTypeFromName can return null for an unknown extension, which stores an empty
        // MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three flags is true for the three known types; for any other type all
        // three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // shared storage is reached through the media store
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // From Q on, the folder is given as a relative path, and the media store decides where
            // the file lives.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // The row is inserted first, and the bytes are then written through its output stream.
            Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            if (sound != null) {
                // If the insert fails, nothing is copied and null is returned.
                copy(item, folder, resolver.openOutputStream(sound));
            }

            return sound;
        }

        // Before Q, the file is written directly into the public folder and registered afterwards
        // through its absolute DATA path.
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        File copy = new File(dir, name);

        // mkdirs can return false when the folder already exists, so the isDirectory check comes
        // first.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }

        copy(item, folder, new FileOutputStream(copy));
        values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
        // getContentUriForPath picks the internal or external audio table that matches the path.
        return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
    }

    private void copy(AudioItem item, String folder, OutputStream to) throws IOException {
        // Asset tracks are read from the APK through Playlist.getAssetPath; all others are read
        // from their address.
        try (InputStream in = item.isAsset()
                ? getAssets().open(Playlist.getAssetPath(folder, item.uri))
                : new URL(item.uri).openStream();
             OutputStream out = to) {
            byte[] buffer = new byte[8192];
            int count;

            // read returns -1 at the end of the stream, which stops the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
    }
}
