/*
 * A banner view that is also a HeliumAd of type 2, so the shared load and show of HeliumAd go
 * through AdManager. As a FrameLayout it can hold the loaded partner view as a child, and it keeps
 * the app's listener for the SDK to read through its getter.
 */
package com.chartboost.heliumsdk.ad;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A banner: a view that holds the partner's banner once it has loaded.
 */
public class HeliumBannerAd extends FrameLayout implements HeliumAd {

    /**
     * Banner sizes in dp: STANDARD 320x50, MEDIUM 300x250, LEADERBOARD 728x90.
     */
    public enum Size {
        STANDARD,
        MEDIUM,
        LEADERBOARD
    }

    @NonNull
    public final String placementName;
    @NonNull
    public final Size size;
    @Nullable
    private final HeliumBannerAdListener heliumBannerAdListener;

    public HeliumBannerAd(@NonNull Context context, @NonNull String placementName, @Nullable Size size,
                          @Nullable HeliumBannerAdListener listener) {
        super(context);
        this.placementName = placementName;
        // A null size falls back to STANDARD, so getSize never returns null.
        this.size = size == null ? Size.STANDARD : size;
        this.heliumBannerAdListener = listener;
    }

    @Override
    public int getAdType() {
        // The type that AdIdentifier pairs with the placement name. It keeps a banner apart from
        // full-screen ads that share its name.
        return 2;
    }

    @NonNull
    @Override
    public String getPlacementName() {
        return placementName;
    }

    @NonNull
    public Size getSize() {
        return size;
    }

    /**
     * Listeners are only suppressed while a banner refreshes itself, which this banner does not do.
     */
    public boolean getShouldSuppressListeners() {
        return false;
    }

    /**
     * May be null, so callers must check it before calling any method on it.
     */
    @Nullable
    public HeliumBannerAdListener getHeliumBannerAdListener() {
        return heliumBannerAdListener;
    }
}
