/*
 * Reads the chosen player type from the app's default shared preferences, falling back to STREAM
 * when nothing is stored.
 */
package com.mivorio.dev698257.app729053;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, in the app's default preferences.
 */
public final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // Stored by enum name; valueOf throws IllegalArgumentException if the stored string is not
        // a PlayerType constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
