package com.adnetwork;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial, which is not rebuilt: its ads never load, so it
 * never shows.
 */
public final class InterstitialAd {
    public void load() {
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean show(Activity activity) {
        return false;
    }
}
