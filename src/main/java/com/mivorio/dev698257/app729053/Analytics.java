/*
 * Sends events through the imported a class, each with a fixed package_name parameter, and ends a
 * session through a.b. isEnabled returns a.a(), and each other method does nothing when a.a() is
 * false.
 */
package com.mivorio.dev698257.app729053;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class Analytics {

    public static void trackPageView(String activityType) {
        if (!a.a()) {
            return;
        }
        Map<String, String> parameters = new HashMap<>();
        parameters.put("package_name", "com.mivorio.dev698257.app729053");
        // A null or empty activity type leaves the key out, so page_view then carries only the
        // package name.
        if (!(activityType == null || activityType.equals(""))) {
            parameters.put("activity_type", activityType);
        }
        a.a("page_view", parameters);
    }

    public static boolean isEnabled() {
        return a.a();
    }

    public static void endSession() {
        if (a.a()) {
            a.b();
        }
    }

    public static void trackBannerAd() {
        if (a.a()) {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("package_name", "com.mivorio.dev698257.app729053");
            a.a("banner_ad", parameters);
        }
    }
}
