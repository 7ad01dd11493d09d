/*
 * Only paths[0] is read, and the callback gets false whenever File.delete removes nothing, a
 * missing file included.
 */
package com.elrerex.donwilliamsbestsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given file off the main thread and reports the outcome on the main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Called on the main thread, so the callback may update views; it must not be null.
        callback.onDeleted(success);
    }
}
