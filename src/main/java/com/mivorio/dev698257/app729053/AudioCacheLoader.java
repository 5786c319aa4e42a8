/*
 * Runs on IntentService's worker thread, one request at a time. It reads the whole file named by
 * the filename extra into memory and parses it as JSON into an AudioCacheMap. It then broadcasts
 * one of the actions BROADCAST + LOADED, CANCELLED or ERROR, each carrying the file name. Only
 * LOADED also carries the map.
 */
package com.mivorio.dev698257.app729053;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/**
 * Reads a download cache file from the app's private files and answers with the LOADED broadcast
 * that carries the map; a file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * This is a prefix: receivers must listen for it with LOADED, CANCELLED or ERROR appended.
     */
    static final String BROADCAST = "com.mivorio.dev698257.app729053.AudioCacheLoader.broadcast.";
    static final String EXTRA_FILENAME = "com.mivorio.dev698257.app729053.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev698257.app729053.extra.AUDIO_CACHE";
    /**
     * onDestroy sets this on the main thread while onHandleIntent reads it on the worker thread,
     * so it is volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map;
        try (InputStream in = openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Bytes are gathered until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // The text is decoded only once all bytes are in. This way a UTF-8 character split
            // across two 8192-byte reads is not broken.
            map = AudioCacheMap.fromJson(bytes.toString("UTF-8"));
        } catch (FileNotFoundException e) {
            // A file that does not exist yet is not an error. It yields an empty map and a LOADED
            // broadcast. This catch must stay above the IOException one, because it is a subclass.
            map = new AudioCacheMap();
        } catch (IOException | JSONException | IllegalArgumentException e) {
            sendBroadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA_FILENAME, filename));
            return;
        }
        // Cancellation is checked only after the file has been read and parsed. A cancelled job
        // still does the work, and its map is then dropped.
        if (cancelled) {
            sendBroadcast(new Intent(BROADCAST + "CANCELLED").putExtra(EXTRA_FILENAME, filename));
        } else {
            sendBroadcast(new Intent(BROADCAST + "LOADED").putExtra(EXTRA_FILENAME, filename)
                    .putExtra(EXTRA_AUDIO_CACHE, map));
        }
    }
}
