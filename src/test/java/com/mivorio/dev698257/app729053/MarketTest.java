/*
 * Tests how Market229721.runIntent turns the chosen store and a store sublink into a view intent,
 * and what it does when that intent cannot be opened. The store is the static MarketHelper.store,
 * so tests set it directly and resetStore puts the Play Store back after each one.
 * onlyWebLinksOpen makes Robolectric refuse intents that no activity resolves, leaving only http
 * and https links openable, which forces the web fallbacks. withSublink swaps one string resource
 * behind the application context.
 */
package com.mivorio.dev698257.app729053;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStore() {
        // The field is static and outlives the test, so without this reset a later test would run
        // against whichever store the last test chose.
        MarketHelper.store = MarketHelper.PLAY_STORE;
    }

    /** Only web links can be opened: a store scheme has no app, so the fallback is taken. */
    private void onlyWebLinksOpen() {
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        // An implicit startActivity only matches filters with CATEGORY_DEFAULT, so the browser
        // would not resolve without it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** The app's context as runIntent reads it, with another store link in its resources. */
    private Context withSublink(String sublink) {
        Resources base = app.getResources();
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                // Only the sublink id is replaced; every other string still comes from the real
                // resources.
                return id == R.string.Market229721_sublink ? sublink : super.getString(id);
            }
        };
        Context appContext = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        // Only getApplicationContext is overridden, so the changed sublink reaches code that reads
        // resources from the application context; getResources on this outer wrapper still returns
        // the real ones.
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return appContext;
            }
        };
    }

    @Test
    public void playLinkOpensTheStoreApp() {
        new Market229721().runIntent(app);
        assertEquals("market://details?id=com.mivorio.dev698257.app729053",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void playLinkFallsBackToTheWebByPrefix() {
        onlyWebLinksOpen();
        String[][] cases = {
                {"details?id=a.b", "http://play.google.com/store/apps/details?id=a.b"},
                {"developer?id=Dev", "http://play.google.com/store/apps/developer?id=Dev"},
                {"dev?id=123", "https://play.google.com/store/apps/dev?id=123"},
                {"search?q=sound", "http://play.google.com/store/search?q=sound"},
        };
        for (String[] c : cases) {
            // Drops anything earlier cases left queued, so the intent read below is the one this
            // case started.
            shadowOf(app).clearNextStartedActivities();
            new Market229721().runIntent(withSublink(c[0]));
            assertEquals(c[0], c[1], shadowOf(app).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void amazonLinkOpensItsAppOrItsWebPage() {
        MarketHelper.store = MarketHelper.AMAZON_STORE;
        new Market229721().runIntent(app);
        assertEquals("amzn://apps/com.mivorio.dev698257.app729053",
                shadowOf(app).getNextStartedActivity().getDataString());
        onlyWebLinksOpen();
        new Market229721().runIntent(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/com.mivorio.dev698257.app729053",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void unparsableAmazonLinkShowsAToast() {
        MarketHelper.store = MarketHelper.AMAZON_STORE;
        // A search sublink has no Amazon form, so nothing is started and the failure shows up only
        // as a toast.
        new Market229721().runIntent(withSublink("search?q=sound"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alternateStoreOpensItsPageOrNothing() {
        MarketHelper.store = MarketHelper.ALTERNATE_STORE;
        new Market229721().runIntent(app);
        assertEquals("samsungapps://ProductDetail/com.mivorio.dev698257.app729053",
                shadowOf(app).getNextStartedActivity().getDataString());
        // The search sublink gives no page for this store either; here nothing is started, and the
        // test does not check for a toast.
        new Market229721().runIntent(withSublink("search?q=sound"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
