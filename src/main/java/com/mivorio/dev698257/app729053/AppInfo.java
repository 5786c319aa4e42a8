package com.mivorio.dev698257.app729053;

import android.content.Context;

/**
 * The app's name and accent colour.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * Read from the theme's colorAccent attribute, so it follows the theme the context carries.
     */
    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /** The app's name, for text that names the app; accentColor is the colour the screen uses. */
    public static String getAppName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
