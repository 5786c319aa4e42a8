package com.mivorio.dev698257.app729053;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and tells its listener whether it is gone.
 */
public final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onDeleted(boolean result);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the UI thread, after doInBackground.
        listener.onDeleted(deleted);
    }
}
