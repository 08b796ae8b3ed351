/*
 * A mutable record for one placement. Its identifier is fixed from the HeliumAd at construction,
 * while the ad, state, load id and bids change over its life.
 */
package com.chartboost.heliumsdk.domain;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.ad.HeliumAd;

/**
 * The SDK's record of one placement's ad: the app's HeliumAd, its state (see AdManager), the id of
 * its latest load and the bids of its latest auction.
 */
public class Ad {

    /**
     * Not final, unlike identifier. If this is replaced, identifier still holds the type and
     * placement read at construction.
     */
    @NonNull
    public HeliumAd heliumAd;
    @NonNull
    public final AdIdentifier identifier;
    /**
     * Starts at 0, "idle". getStateName names the values 0 to 6 and returns "unknown" for any
     * other number, e.g. 7.
     */
    public int state;
    @Nullable
    public String adId;
    @Nullable
    public Bids bids;

    public Ad(@NonNull HeliumAd heliumAd) {
        this.heliumAd = heliumAd;
        this.identifier = new AdIdentifier(heliumAd.getAdType(), heliumAd.getPlacementName());
    }

    @NonNull
    public String getStateName() {
        switch (state) {
            case 0:
                return "idle";
            case 1:
                return "loading";
            case 2:
                return "ranked";
            case 3:
                return "loaded";
            case 4:
                return "showing";
            case 5:
                return "shown";
            case 6:
                return "expired";
            default:
                return "unknown";
        }
    }
}
