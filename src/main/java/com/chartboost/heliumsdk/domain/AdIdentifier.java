/*
 * A value type: equals and hashCode use both fields, so two identifiers built separately find the
 * same map entry.
 */
package com.chartboost.heliumsdk.domain;

import androidx.annotation.NonNull;

/**
 * Names an ad by its type (0 interstitial, 1 rewarded, 2 banner) and its placement. It keys the
 * maps of ads, bids and auctions.
 */
public class AdIdentifier {

    public final int adType;
    @NonNull
    public final String placementName;

    public AdIdentifier(int adType, @NonNull String placementName) {
        this.adType = adType;
        this.placementName = placementName;
    }

    @Override
    public boolean equals(Object other) {
        // Also returns false for null, because instanceof is false for null.
        if (!(other instanceof AdIdentifier)) {
            return false;
        }
        AdIdentifier identifier = (AdIdentifier) other;
        return adType == identifier.adType && placementName.equals(identifier.placementName);
    }

    @Override
    public int hashCode() {
        // For example, type 2 with "banner_main" gives 62 plus the name's hash, so the type
        // separates placements that share a name.
        return 31 * adType + placementName.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return placementName + " (ad type " + adType + ")";
    }
}
