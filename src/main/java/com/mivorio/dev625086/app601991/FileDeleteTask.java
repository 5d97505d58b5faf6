package com.mivorio.dev625086.app601991;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteComplete(success);
    }
}
