/*
 * An interstitial placement of type 0. It holds only its placement name and listener; the shared
 * load and show of HeliumAd do the work through AdManager.
 */
package com.chartboost.heliumsdk.ad;

import androidx.annotation.NonNull;

/**
 * A full-screen ad. Call load(), wait for didCache, then show().
 */
public class HeliumInterstitialAd implements HeliumAd {

    @NonNull
    public final String placementName;
    @NonNull
    public final HeliumInterstitialAdListener heliumInterstitialAdListener;

    public HeliumInterstitialAd(@NonNull String placementName, @NonNull HeliumInterstitialAdListener listener) {
        this.placementName = placementName;
        this.heliumInterstitialAdListener = listener;
    }

    @Override
    public int getAdType() {
        // The type that AdIdentifier pairs with the placement name. An interstitial and a rewarded
        // ad with the same name therefore get separate entries in the SDK's maps.
        return 0;
    }

    @NonNull
    @Override
    public String getPlacementName() {
        return placementName;
    }
}
