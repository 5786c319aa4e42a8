package com.mivorio.dev698257.app729053;

import android.os.Environment;

/**
 * The download cache's settings.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** Whether kept downloads whose files still exist survive a cache sync; off in this app. */
    public static boolean isCleanupEnabled() {
        return false;
    }

    /** Whether queued downloads start on a cache sync; off in this app. */
    public static boolean isQueueEnabled() {
        return false;
    }

    /** Whether shared storage, where downloads go, can be written. */
    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts; a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
