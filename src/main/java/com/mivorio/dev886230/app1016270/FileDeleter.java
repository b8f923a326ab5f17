package com.mivorio.dev886230.app1016270;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at params[0] off the main thread and reports back on the main thread.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return new File(params[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
