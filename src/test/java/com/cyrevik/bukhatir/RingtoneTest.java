/*
 * Drives the playlist screen under Robolectric to check the row menu's entries for setting a track
 * as ringtone, notification or alarm sound, and its Share entry. Each test sets the write-settings
 * app-op and the storage permission, picks a menu entry through Screens.chooseFromRowMenu, then
 * checks what the screen started or showed: SetRingtoneService intents, permission requests,
 * dialogs, toasts or activities. Started services come off one queue that nextRingtoneRequest
 * drains, so each read sees only requests made since the one before.
 */
package com.cyrevik.bukhatir;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import static com.cyrevik.bukhatir.Screens.chooseFromRowMenu;
import static com.cyrevik.bukhatir.Screens.rowMenu;
import static com.cyrevik.bukhatir.Screens.shownPlaylist;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a track as ringtone, notification or alarm sound, and sharing a track.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Extra key under which the screen passes a RingtoneManager type to the service; tests read it
     * with default 0, which equals none of TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM
     * (4), so a missing extra fails the assertion.
     */
    private static final String RINGTONE_TYPE = "com.cyrevik.bukhatir.SetRingtoneService.RINGTONE_TYPE";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Replaced before every test by launch, so no test sees another's screen.
     */
    private Audio24244 screen;

    @Before
    public void launch() {
        screen = host.launch().get();
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's own uid and package, so the screen's check for
     * that right sees the chosen answer; denial uses MODE_ERRORED.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Answers the screen's last permission request as the system does; no answer is a cancel.
     */
    private void answerStorageRequest(Integer answer) {
        // A null result intent is how a cancelled request arrives; otherwise the names and results
        // extras carry one answer for the storage permission.
        Intent result = answer == null ? null : new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{answer});
        // Delivers the answer through the activity-result path the platform uses for permission
        // requests, reusing the request code the screen recorded so it matches its own pending
        // request.
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(screen).getLastRequestedPermission().requestCode, android.app.Activity.RESULT_OK, result);
    }

    /**
     * Discards any started service not aimed at SetRingtoneService; returns null once the queue is
     * empty, which tests assert to prove no request was made.
     */
    private Intent nextRingtoneRequest() {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return intent;
            }
        }

        return null;
    }

    /**
     * Idles the main looper so work the click posts has run before the test checks anything.
     */
    private void click(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAlarmSoundIsCopiedRegisteredAndSet() throws Exception {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);

        // Row 0 is the bundled asset track titled Morning.
        chooseFromRowMenu(screen, 0, "Set as alarm sound");
        host.settle();

        // The default alarm must resolve to a copy whose bytes equal the bundled asset's.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream asset = app.getAssets().open("Audio24244/playlist_236514_62321_24244/morning.wav");
             InputStream copy = app.getContentResolver().openInputStream(alarm)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        // Setting the alarm sound must leave the ringtone default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void eachGroupAsksTheServiceForItsOwnSoundType() {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);

        // Each choice is followed at once by a read, so each read sees only the request from that
        // choice.
        chooseFromRowMenu(screen, 0, "Set as ringtone");
        assertEquals(RingtoneManager.TYPE_RINGTONE, nextRingtoneRequest().getIntExtra(RINGTONE_TYPE, 0));
        chooseFromRowMenu(screen, 0, "Set as notification sound");
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, nextRingtoneRequest().getIntExtra(RINGTONE_TYPE, 0));
        chooseFromRowMenu(screen, 0, "Set as alarm sound");
        assertEquals(RingtoneManager.TYPE_ALARM, nextRingtoneRequest().getIntExtra(RINGTONE_TYPE, 0));
    }

    @Test
    public void withoutTheRightToWriteSettingsTheUserIsSentToGrantItAndTheFlowGoesOn() {
        allowWriteSettings(false);
        shadowOf(app).grantPermissions(STORAGE);

        // Row 1 is the item titled Evening, checked in the request below.
        chooseFromRowMenu(screen, 1, "Set as notification sound");
        // The positive answer in the explaining dialog opens the system screen for the
        // write-settings right, waiting for its result.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The right is granted before the result returns, so the screen's check on return passes
        // and the held request goes on.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);

        Intent request = nextRingtoneRequest();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, request.getIntExtra(RINGTONE_TYPE, 0));
        assertEquals("Evening", ((AudioItem) request.getParcelableExtra("com.cyrevik.bukhatir.SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void decliningOrCancellingTheWriteSettingsQuestionLeavesNothingPending() {
        allowWriteSettings(false);
        shadowOf(app).grantPermissions(STORAGE);

        chooseFromRowMenu(screen, 1, "Set as alarm sound");
        // After a refusal, a later activity result must not start the held request.
        click(DialogInterface.BUTTON_NEGATIVE);
        allowWriteSettings(true);
        shadowOf(screen).callOnActivityResult(50, android.app.Activity.RESULT_OK, null);
        assertNull(nextRingtoneRequest());

        allowWriteSettings(false);
        chooseFromRowMenu(screen, 1, "Set as alarm sound");
        // Cancelling the dialog, as by Back, must count the same as refusing it.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        allowWriteSettings(true);
        shadowOf(screen).callOnActivityResult(50, android.app.Activity.RESULT_OK, null);
        assertNull(nextRingtoneRequest());
    }

    @Test
    public void withoutStorageTheAppAsksForItAndTheAnswerDecides() {
        allowWriteSettings(true);

        chooseFromRowMenu(screen, 0, "Set as alarm sound");
        // Storage is not granted, so the choice asks for it; for the alarm choice the request code
        // is 3, while theStorageRationaleComesFirstWhenItIsDue sees 2 for the notification choice.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        assertNull(nextRingtoneRequest());

        chooseFromRowMenu(screen, 0, "Set as alarm sound");
        // A null answer models a cancelled request and, like a denial, leaves no service request.
        answerStorageRequest(null);
        assertNull(nextRingtoneRequest());

        chooseFromRowMenu(screen, 0, "Set as alarm sound");
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals(RingtoneManager.TYPE_ALARM, nextRingtoneRequest().getIntExtra(RINGTONE_TYPE, 0));
    }

    @Test
    public void theStorageRationaleComesFirstWhenItIsDue() {
        allowWriteSettings(true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);

        chooseFromRowMenu(screen, 0, "Set as notification sound");
        // With a rationale due, the screen shows its explanation first and has not yet asked for
        // the permission.
        assertNull(shadowOf(screen).getLastRequestedPermission());
        click(DialogInterface.BUTTON_POSITIVE);

        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
    }

    @Test
    public void soundsThatCantBeSetAreRefusedWithTheirReason() {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);

        // Row 3 is a live stream; the toast names the sound group that was chosen.
        chooseFromRowMenu(screen, 3, "Set as alarm sound");
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        // With external storage removed, the choice is refused before any service request, and the
        // toast again names the group.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        chooseFromRowMenu(screen, 0, "Set as notification sound");
        assertEquals("No external storage to save the notification sound on", ShadowToast.getTextOfLatestToast());
        assertNull(nextRingtoneRequest());
    }

    @Test
    public void withoutTelephonyThereIsNoRingtone() {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);

        // With no phone type, the menu no longer offers the ringtone entry.
        assertFalse(rowMenu(screen, 0).contains("Set as ringtone"));

        // A menu item built by hand in group 1 reaches the screen's handler directly; the toast
        // asserted below shows that group 1 is the ringtone group, refused without telephony.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        assertEquals("This device has no telephony to ring with", ShadowToast.getTextOfLatestToast());
        assertNull(nextRingtoneRequest());
    }

    @Test
    public void aLiveStreamIsNotCopiedByTheService() {
        // Calls onHandleIntent directly with the stream in row 3, so the service's own refusal is
        // tested apart from the screen's.
        SetRingtoneService service = host.service(SetRingtoneService.class);
        Intent request = new Intent(app, SetRingtoneService.class)
                .putExtra("com.cyrevik.bukhatir.SetRingtoneService.AUDIO_ITEM", shownPlaylist(screen).getItem(3))
                .putExtra(RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);

        service.onHandleIntent(request);

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheRowDescribed() {
        // Setting comment and composer on row 2 shows the text's form: "Listening to <title>
        // (<comment>, <composer>) <address>".
        AudioItem item = shownPlaylist(screen).getItem(2);
        item.comment = "Live";
        item.composer = "Comp";

        chooseFromRowMenu(screen, 2, "Share");

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Interview (Live, Comp) https://www.example.com/audio/interview.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anAssetIsSharedByItsTitleAlone() {
        chooseFromRowMenu(screen, 0, "Share");

        // An asset row gets only its title, with no parentheses or address.
        assertEquals("Listening to Morning", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
