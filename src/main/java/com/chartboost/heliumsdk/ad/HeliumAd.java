/*
 * Gives every ad type load, show, readiness and clearing as default methods that hand the ad to
 * the started SDK's AdManager. Each of them dereferences HeliumSdk.instance, so calling any of
 * them before HeliumSdk.start throws a NullPointerException.
 */
package com.chartboost.heliumsdk.ad;

import androidx.annotation.NonNull;

import com.chartboost.heliumsdk.HeliumSdk;

/**
 * An ad that the app loads and shows through the started SDK.
 */
public interface HeliumAd {

    /**
     * @return 0 interstitial, 1 rewarded, 2 banner
     */
    int getAdType();

    @NonNull
    String getPlacementName();

    /**
     * Starts a load; the listener's didCache tells how it ended.
     */
    default void load() {
        HeliumSdk.instance.adManager.loadAd(this);
    }

    /**
     * Shows the loaded ad; the listener's didShow tells how it went.
     */
    default void show() {
        HeliumSdk.instance.adManager.showAd(this);
    }

    default boolean readyToShow() {
        return HeliumSdk.instance.adManager.canShowAd(this);
    }

    /**
     * Forgets the loaded ad, so that the next load starts afresh.
     */
    default void clearLoaded() {
        HeliumSdk.instance.adManager.finalizeAd(this);
    }
}
