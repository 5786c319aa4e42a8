/*
 * The counterpart of AudioCacheLoader, using the same extra names. It takes a file name and a
 * parcelled map, writes the map's JSON as UTF-8 to that private file, replacing its contents, and
 * broadcasts BROADCAST + SAVED, CANCELLED or ERROR with the file name.
 */
package com.mivorio.dev698257.app729053;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the download cache map it is given to a file in the app's private files and answers
 * with the SAVED, CANCELLED or ERROR broadcast.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST = "com.mivorio.dev698257.app729053.AudioCacheSaver.broadcast.";
    /**
     * Volatile because onDestroy writes it on the main thread and onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        // The map arrives rebuilt from its JSON through AudioCacheMap.CREATOR.
        AudioCacheMap map = intent.getParcelableExtra(AudioCacheLoader.EXTRA_AUDIO_CACHE);
        String result = "SAVED";
        // Cancellation is checked once, before writing. A write that has started runs to the end.
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException | RuntimeException e) {
                result = "ERROR";
            }
        }
        // Exactly one broadcast is sent per request, carrying the file name so a receiver can
        // match it to its own save.
        sendBroadcast(new Intent(BROADCAST + result).putExtra(AudioCacheLoader.EXTRA_FILENAME, filename));
    }
}
