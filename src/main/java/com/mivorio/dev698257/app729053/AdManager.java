package com.mivorio.dev698257.app729053;

import android.app.Activity;
import android.widget.LinearLayout;

import com.adnetwork.BannerView;
import com.adnetwork.InterstitialAd;

import java.lang.ref.WeakReference;

/**
 * The screens' ads: a banner in the screen's ad container, and an interstitial between screens.
 */
public final class AdManager {
    /**
     * One interstitial is shared by every screen. It loads again on each loadBanner call and after
     * each one is done.
     */
    private static final NetworkInterstitial interstitial = new NetworkInterstitial();
    /**
     * Weak, so a closed screen is not kept in memory. get() may then return null, which isReady
     * treats as not ready.
     */
    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);

    private AdManager() {
    }

    /** The ad network's interstitial. */
    static final class NetworkInterstitial extends InterstitialHelperBase {
        private final InterstitialAd ad = new InterstitialAd();

        @Override
        protected boolean isReady(Activity activity) {
            // A null screen, a finishing screen or an ad that has not loaded all mean no show.
            return activity != null && !activity.isFinishing() && isLoaded();
        }

        @Override
        protected boolean isLoaded() {
            return ad.isLoaded();
        }

        @Override
        protected int getState() {
            return InterstitialCallbackTiming.AFTER_FINISH_OR_CLOSE;
        }

        @Override
        protected void load() {
            ad.load();
        }

        @Override
        protected boolean tryShow(Activity activity) {
            // ad.show runs only after isReady passes, so a finishing screen never gets the ad.
            return isReady(activity) && ad.show(activity);
        }
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
        lastActivity = new WeakReference<>(activity);
        InterstitialHelperBase.registerReceiver(activity.getApplicationContext());
        interstitial.load();
        // With no container the banner is skipped, but the interstitial above still loads.
        if (container != null) {
            BannerView banner = new BannerView(activity);
            container.addView(banner);
            banner.load();
        }
    }

    /** Shows an interstitial over the screen that loaded ads last, if one has loaded. */
    public static void showInterstitial() {
        interstitial.show(lastActivity.get(), null);
    }

    /** An interstitial is done with: the next one loads. */
    public static void onInterstitialDone() {
        interstitial.load();
    }
}
