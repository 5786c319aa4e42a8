/*
 * Repeats a tick every 500 ms on the main looper: start() posts the loop after one interval, and
 * the loop runs the tick and posts itself again until stop() removes it.
 */
package com.mivorio.dev698257.app729053;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the UI thread twice a second between start and stop.
 */
public final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing first means a second start() restarts the interval instead of adding a second
        // loop that would tick twice as often.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
