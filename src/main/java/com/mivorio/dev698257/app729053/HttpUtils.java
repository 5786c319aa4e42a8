/*
 * Wraps HttpURLConnection for downloads: openConnection sets timeouts and headers and fails on any
 * status of 400 or above. hasUnacceptableContentType lets the caller reject an answer by its media
 * type. downloadToFile then streams the body into a file while feeding a ProgressListener, and it
 * always disconnects the connection.
 */
package com.mivorio.dev698257.app729053;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP reads: a connection with its headers and timeouts, its content type check, and a download
 * into a file that reports its progress and stops when the listener asks.
 */
public final class HttpUtils {
    public interface ProgressListener {
        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        void addBytes(long bytesDownloaded);
    }

    private HttpUtils() {
    }

    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
            int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeoutMillis);
        conn.setReadTimeout(readTimeoutMillis);
        // Extra headers are set after Accept, so a map entry named Accept replaces it.
        if (acceptHeader != null) {
            conn.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // getResponseCode() sends the request, so connection and status errors surface here rather
        // than in the later read.
        if (conn.getResponseCode() >= 400) {
            throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
        }
        return conn;
    }

    public static boolean hasUnacceptableContentType(HttpURLConnection conn, Collection<String> mimeTypes) {
        String type = conn.getContentType();
        if (type == null) {
            return false;
        }
        // Parameters after ';' are dropped and the comparison ignores case; a missing content type
        // is never rejected.
        type = type.split(";")[0].trim();
        for (String mimeType : mimeTypes) {
            if (mimeType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /** Reads the answer into the file; a stopped or failed download leaves no file behind. */
    public static void downloadToFile(HttpURLConnection conn, File file, ProgressListener listener) throws IOException {
        boolean stopped = false;
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long total = 0;
            // The loop ends at end of stream or when onProgress returns true; addBytes gets each
            // chunk's size and onProgress the running total, e.g. 8192, then 16384.
            for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                total += n;
                listener.addBytes(n);
                stopped = listener.onProgress(total);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            conn.disconnect();
        }
        // A stopped download's partial file is deleted after the streams close, and the method
        // returns normally.
        if (stopped) {
            file.delete();
        }
    }
}
