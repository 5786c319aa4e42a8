package com.mivorio.dev698257.app729053;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Reads a live stream's status from its Shoutcast server's status page (7.html: current
 * listeners, stream status, peak, maximum and unique listeners, bitrate and song title, comma
 * separated) off the UI thread.
 */
public final class MetadataFetchTask extends AsyncTask<String, Void, TrackInfo2> implements MetadataSource {
    /** The server could not be reached. */
    public static final int ERROR_CONNECTION = -1;
    /** The server did not answer in time. */
    public static final int ERROR_TIMEOUT = -2;
    /** The page is not a status page. */
    public static final int ERROR_UNPARSABLE = -3;

    public interface OnResultListener {
        void onResult(TrackInfo2 result);

        /** The stream's URL, and what went wrong. */
        void onError(String url, int error);
    }

    private final OnResultListener listener;
    private String url;
    private int error;

    public MetadataFetchTask(OnResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        // Only the first URL is used, and it is kept so onError can report it.
        url = urls[0];
        String page;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // A Shoutcast server answers its status page only to a browser.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // A cancel stops the loop, and only the bytes read so far are parsed.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                page = bytes.toString("UTF-8");
            } finally {
                conn.disconnect();
            }
        } catch (SocketTimeoutException e) {
            // This catch must stay above the IOException one, because a timeout is an IOException
            // too.
            error = ERROR_TIMEOUT;
            return null;
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return null;
        }
        // Tags are stripped, then the text is split into at most 7 fields so commas in the song
        // title stay in the last one. For example, "<body>3,1,9,100,5,128,A, B</body>" gives the
        // title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            return new TrackInfo2(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // Both fewer than 7 fields and a count that is not a number mean this is not a status
            // page.
            error = ERROR_UNPARSABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 result) {
        if (result != null) {
            listener.onResult(result);
        } else {
            // A failed lookup still ends in a result, the one that marks no info.
            listener.onError(url, error);
            listener.onResult(TrackInfo2.none());
        }
    }
}
