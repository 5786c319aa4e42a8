/*
 * Implements b's method a() by calling a.a with the package name as a key-value pair, then sending
 * an app_launch event carrying it.
 */
package com.mivorio.dev698257.app729053;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements b {
    AppLaunchListener() {
    }

    @Override
    public final void a() {
        a.a("package_name", "com.mivorio.dev698257.app729053");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("package_name", "com.mivorio.dev698257.app729053");
        a.a("app_launch", parameters);
    }
}
