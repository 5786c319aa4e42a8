/*
 * Downloads the URL named in each queued start intent to a file, reporting the download through
 * broadcasts. onHandleIntent reads the extras and calls downloadFile, which resolves the target
 * file, holds a Wi-Fi lock, and streams through HttpUtils with a ProgressTracker that broadcasts
 * PROGRESS. Cancel requests are handled in onStartCommand on the main thread while the download
 * runs on the worker thread, so the two share the volatile fromUri, cancelled and tracker fields.
 * After downloadFile returns, onHandleIntent sends CANCELLED if a cancel arrived, otherwise
 * DOWNLOADED when it got a file; failures inside downloadFile send ERROR themselves.
 */
package com.mivorio.dev698257.app729053;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * URL of the download in progress, written by onHandleIntent and read by onStartCommand to
     * match a cancel request against it.
     */
    private volatile String fromUri;
    /**
     * Only ever set to true in this class, by a cancel request or onDestroy; onHandleIntent reads
     * it after downloadFile returns to choose the CANCELLED broadcast.
     */
    private volatile boolean cancelled;
    /**
     * A new tracker is created for each download in downloadFile; cancelling sets its flag so that
     * its onProgress returns true.
     */
    volatile ProgressTracker tracker;

    private void broadcastError(String fromUri, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev698257.app729053.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev698257.app729053.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(broadcast);
    }
    private void broadcastCancelled(String fromUri) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev698257.app729053.FileDownloader.broadcast.CANCELLED");
        broadcast.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI", fromUri);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel requests
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev698257.app729053.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.FROM_URI");
                    // A cancel without FROM_URI stops whatever is running; one with a URL stops
                    // only a download of that same URL, and an empty string matches nothing. For
                    // example, cancelling "a.mp3" while "b.mp3" downloads has no effect.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri))) {
                        cancelled = true;
                        if (tracker != null)
                            tracker.cancelled = true;
                        // The cancel is reported by onHandleIntent once the download has stopped.
                        stopSelf();
                    }
                }
            }
        }
        // Cancel intents still go to the superclass, so they are queued for onHandleIntent too,
        // which skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * addBytes adds up the total byte count, and onProgress broadcasts each progress value with
     * the total so far; onProgress's return value carries the cancel flag back to HttpUtils.
     */
    private final class ProgressTracker implements HttpUtils.ProgressListener {
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressTracker(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                FileDownloader.this.sendBroadcastProgress(this.fromUri, progressBytes, this.totalBytes);
            }
            // Returns true once the download has been cancelled, and sends no further PROGRESS
            // broadcasts after that.
            return this.cancelled;
        }

        @Override
        public final void addBytes(long bytesDownloaded) {
            this.totalBytes += bytesDownloaded;
        }
    }

    private void sendBroadcastProgress(String fromUri, long progressBytes, long totalBytes) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev698257.app729053.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev698257.app729053.extra.PROGRESS_BYTES", progressBytes);
        broadcast.putExtra("com.mivorio.dev698257.app729053.extra.TOTAL_BYTES", totalBytes);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // A download still running when the service is destroyed, for example after stopSelf from
        // a cancel, sees these flags on its next progress callback.
        cancelled = true;
        if (tracker != null)
            tracker.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents reach this queue through super.onStartCommand, but they were already
        // acted on there.
        if ("com.mivorio.dev698257.app729053.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev698257.app729053.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true, so a missing extra replaces an existing file.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev698257.app729053.extra.OVERWRITE", true);

        // The ERROR broadcast can carry a null FROM_URI when that extra was missing.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
        // This check comes before the result check, so a cancelled download reports CANCELLED and
        // never DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri);
            return;
        }
        // A null result means downloadFile has already sent ERROR.
        if (downloadedFile != null) {
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev698257.app729053.extra.AUTOPLAY", false);
            sendBroadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), autoplay);
        }
    }

    private void sendBroadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev698257.app729053.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev698257.app729053.extra.TO_PATH", toPath);
        broadcast.putExtra("com.mivorio.dev698257.app729053.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcast);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);
        // A directory target gets a file name guessed from the URL, so a URL ending in "song.mp3"
        // with toPath "/sdcard/Music" gives "/sdcard/Music/song.mp3".
        if (toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, fileName);
        }

        // An existing file with overwrite off is returned without a DOWNLOADING broadcast or any
        // network access, and onHandleIntent reports it as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        // The Wi-Fi lock is not reference counted, so one release frees it. If acquire throws
        // UnsupportedOperationException, the error is only logged and the download goes ahead
        // without the lock.
        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (lock != null) {
                lock.setReferenceCounted(false);
                try
                {
                    lock.acquire();
                }
                catch(UnsupportedOperationException e)
                {
                    e.printStackTrace();
                }
            }

            String toPathResolved = toFile.getAbsolutePath();
            // DOWNLOADING carries the absolute path, which also covers the case of a file name
            // guessed inside a directory.
            broadcastDownloading(fromUri, toPathResolved);

            // A fresh tracker starts its totalBytes at zero for this download.
            tracker = new ProgressTracker(fromUri);
            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection conn = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (conn != null) {
                // FileNotFoundException is an IOException, so the catch below broadcasts ERROR
                // with "Unacceptable content-type." and returns null.
                if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(conn, unacceptableMimeTypes)) {
                    conn.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.downloadToFile(conn, toFile, tracker);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
            return null;
        } finally {
            // Runs on every exit, including the IOException return, so the lock is released
            // whenever it is held.
            if (lock != null && lock.isHeld())
                lock.release();
        }
        return toFile;
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev698257.app729053.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev698257.app729053.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev698257.app729053.extra.TO_PATH", toPath);
        sendBroadcast(broadcast);
    }
}
