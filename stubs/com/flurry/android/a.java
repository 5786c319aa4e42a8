package com.flurry.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent, which no registry serves: it keeps in memory the
 * session, the events and the properties it is given, and sends nothing anywhere.
 */
public final class a {
    public static final List<String> eventNames = new ArrayList<>();
    public static final List<Map<String, String>> eventParameters = new ArrayList<>();
    public static final Map<String, String> properties = new HashMap<>();
    private static boolean sessionActive;

    private a() {
    }

    /** Starts a session and tells the launch listener. */
    public static void a(b launchListener) {
        sessionActive = true;
        if (launchListener != null) {
            launchListener.a();
        }
    }

    /** Whether a session is active. */
    public static boolean a() {
        return sessionActive;
    }

    /** Ends the session. */
    public static void b() {
        sessionActive = false;
    }

    /** Logs an event with its parameters. */
    public static void a(String event, Map<String, String> parameters) {
        eventNames.add(event);
        eventParameters.add(new HashMap<>(parameters));
    }

    /** Sets a property that goes with the events. */
    public static void a(String key, String value) {
        properties.put(key, value);
    }
}
