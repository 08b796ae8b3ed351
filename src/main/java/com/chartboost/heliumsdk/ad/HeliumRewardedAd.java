/*
 * A rewarded placement of type 1. Like the interstitial it holds a placement name and listener,
 * plus custom data the app may change at any time. Whoever calls getCustomData sees the value set
 * at that moment, and the example sets it before load.
 */
package com.chartboost.heliumsdk.ad;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A full-screen ad that rewards the user. The custom data goes to the rewarded callback.
 */
public class HeliumRewardedAd implements HeliumAd {

    @NonNull
    public final String placementName;
    @NonNull
    public final HeliumRewardedAdListener heliumRewardedAdListener;
    /**
     * Null until setCustomData is called. Nothing here checks or encodes it.
     */
    @Nullable
    private String customData;

    public HeliumRewardedAd(@NonNull String placementName, @NonNull HeliumRewardedAdListener listener) {
        this.placementName = placementName;
        this.heliumRewardedAdListener = listener;
    }

    @Override
    public int getAdType() {
        return 1;
    }

    @NonNull
    @Override
    public String getPlacementName() {
        return placementName;
    }

    @Nullable
    public String getCustomData() {
        return customData;
    }

    public void setCustomData(@Nullable String customData) {
        this.customData = customData;
    }
}
