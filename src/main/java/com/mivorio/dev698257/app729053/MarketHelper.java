package com.mivorio.dev698257.app729053;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Which store this build is for, and opening a store link with a fallback.
 */
final class MarketHelper {
    /**
     * These are the values for store, and only the two checks below read them.
     */
    static final int PLAY_STORE = 0, AMAZON_STORE = 1, ALTERNATE_STORE = 2;

    /** The store this build is published in. */
    static int store = PLAY_STORE;

    static boolean isAmazonStore() {
        return store == AMAZON_STORE;
    }

    static boolean isAlternateStore() {
        return store == ALTERNATE_STORE;
    }

    /** The alternate store's page for the package the link names, or null when it names none. */
    static String getAlternateStoreUrl(Context context, String sublink) {
        String packageName = extractPackageName(sublink);
        // An empty id gives null instead of a link with an empty package in it.
        return packageName.length() > 0 ? context.getString(R.string.alternate_store_link, packageName) : null;
    }

    /** The value of the link's id parameter, or "" when it has none. */
    static String extractPackageName(String sublink) {
        Uri uri = Uri.parse("market://" + sublink);
        // An opaque URI has no query to read, so it yields no id.
        String id = uri.isHierarchical() ? uri.getQueryParameter("id") : null;
        return id == null ? "" : id.trim();
    }

    static void openWithFallback(Context context, String uri, String fallbackUri) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the screen.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // This is tried only when no app handles the first link. If none handles this one
            // either, the exception propagates.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
