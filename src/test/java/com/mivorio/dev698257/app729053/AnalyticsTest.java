/*
 * Checks what launching and the page-view and banner calls leave in the lists and maps on a, whose
 * contents each test reads directly.
 */
package com.mivorio.dev698257.app729053;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.flurry.android.a;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AnalyticsTest {
    /**
     * Runs both before and after each test so that events and properties from one test never show
     * up in another.
     */
    @Before
    @After
    public void clear() {
        a.b();
        a.eventNames.clear();
        a.eventParameters.clear();
        a.properties.clear();
    }

    @Test
    public void launchSetsThePackageAndSendsAppLaunch() {
        a.a(new AppLaunchListener());
        assertEquals("com.mivorio.dev698257.app729053", a.properties.get("package_name"));
        assertEquals(Collections.singletonList("app_launch"), a.eventNames);
        assertEquals(Collections.singletonMap("package_name", "com.mivorio.dev698257.app729053"),
                a.eventParameters.get(0));
    }

    @Test
    public void pageViewCarriesItsTypeWhenGiven() {
        a.a((com.flurry.android.b) null);
        Analytics.trackPageView("Audio");
        // An empty type adds no activity_type, leaving package_name as the only parameter of the
        // second event.
        Analytics.trackPageView("");
        assertEquals("Audio", a.eventParameters.get(0).get("activity_type"));
        assertEquals(Collections.singletonMap("package_name", "com.mivorio.dev698257.app729053"),
                a.eventParameters.get(1));
    }

    @Test
    public void nothingIsSentOutsideASession() {
        // Unlike the other tests, no a.a call comes first here, and neither call adds any event
        // name.
        Analytics.trackPageView("Audio");
        Analytics.trackBannerAd();
        assertTrue(a.eventNames.isEmpty());
    }
}
