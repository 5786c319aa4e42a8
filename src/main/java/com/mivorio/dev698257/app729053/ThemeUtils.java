package com.mivorio.dev698257.app729053;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours and themes read from the screen's theme.
 */
public final class ThemeUtils {
    /**
     * No instances; every member is static.
     */
    private ThemeUtils() {
    }

    /** The theme an attribute names, or 0. */
    public static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed to the final resource. Gives 0 when the
        // theme does not define the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Copies the context's theme before applying the style, so the context's own theme is left
     * unchanged. force=true lets the style override attributes already set.
     */
    public static Resources.Theme themeFor(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeId, true);
        return theme;
    }

    /** The colour of primary text in the theme. */
    public static int primaryColor(Resources.Theme theme) {
        return textColor(theme, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour blended half and half with the colour. */
    public static int blendColor(Resources.Theme theme, int color) {
        int other = textColor(theme, android.R.attr.textColorSecondary);
        // Each channel is averaged on its own and rounds down: red 255 with red 0 gives 127.
        return Color.argb((Color.alpha(color) + Color.alpha(other)) / 2, (Color.red(color) + Color.red(other)) / 2,
                (Color.green(color) + Color.green(other)) / 2, (Color.blue(color) + Color.blue(other)) / 2);
    }

    /** The colour an attribute of the context's theme names. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            // Black when the theme has no value for the attribute.
            return values.getColor(0, Color.BLACK);
        } finally {
            // Recycled in finally, so the array is returned even when getColor throws.
            values.recycle();
        }
    }

    private static int textColor(Resources.Theme theme, int attr) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, Color.BLACK);
        } finally {
            values.recycle();
        }
    }
}
