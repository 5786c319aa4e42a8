package com.adnetwork;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad network's banner, which is not rebuilt: its ads never load, so it stays
 * empty and takes no room.
 */
public final class BannerView extends View {
    public BannerView(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public void load() {
    }
}
