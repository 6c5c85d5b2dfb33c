/*
 * Deletes one file on AsyncTask's background thread and hands the boolean result to the listener
 * once the task finishes.
 */
package com.cyrevik.bukhatir;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports whether it was deleted.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultListener {
        void onResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false means the file was absent or could not be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onResult(deleted);
    }
}
