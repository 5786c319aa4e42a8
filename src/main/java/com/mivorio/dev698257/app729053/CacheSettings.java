package com.mivorio.dev698257.app729053;

import android.os.Environment;

/**
 * The download cache's settings.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** Whether shared storage, where downloads go, can be written. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
