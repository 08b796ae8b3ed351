/*
 * The same four callbacks as the banner and rewarded listeners, with the same signatures, so a
 * single class can implement all of them at once.
 */
package com.chartboost.heliumsdk.ad;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

/**
 * The app's listener of a HeliumInterstitialAd. A null error means success.
 */
public interface HeliumInterstitialAdListener {

    void didReceiveWinningBid(@NonNull String placementName, @NonNull HashMap<String, String> bidInfo);

    void didCache(@NonNull String placementName, @Nullable HeliumAdError error);

    void didShow(@NonNull String placementName, @Nullable HeliumAdError error);

    void didClose(@NonNull String placementName, @Nullable HeliumAdError error);
}
