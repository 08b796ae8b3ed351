package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.domain.Ad;
import com.chartboost.heliumsdk.domain.AdIdentifier;
import com.chartboost.heliumsdk.domain.Bids;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The AdRegistry stores ads keyed by their ad identifier.
 */
public class AdRegistry {

    // The local registry of ads by their ad identifier
    @NonNull
    public final ConcurrentHashMap<AdIdentifier,Ad> adsByIdentifier = new ConcurrentHashMap<>();

    /**
     * Removes an ad from the registry by ad identifier
     *
     * @param adId the identifier of the ad to remove
     */
    public void removeAd(final @NonNull AdIdentifier adId) {
        // Release the ad's bids before removing it
        Ad ad = adsByIdentifier.get(adId);
        // Bids.delete runs before the map entry is removed. An unknown identifier, or an ad
        // without bids, only does the remove.
        if (ad != null) {
            Bids bids = ad.bids;
            if (bids != null) {
                bids.delete();
            }
        }
        adsByIdentifier.remove(adId);
    }

    /**
     * Gets an ad by ad identifier
     *
     * @param adId the identifier of the ad
     * @return the ad if found, null otherwise
     */
    @Nullable
    public Ad getAd(final @NonNull AdIdentifier adId) {
        return adsByIdentifier.get(adId);
    }

    /**
     * Updates the state of an ad if found in the registry.
     *
     * @param adId the identifier of the ad to be updated
     * @param adState the new state
     * @return true if the ad state was updated, false otherwise
     */
    public boolean setAdState(final @NonNull AdIdentifier adId, final int adState) {
        Ad ad = adsByIdentifier.get(adId);
        // Returns false for an unknown identifier rather than inserting a new entry. The put
        // stores the same object back under its key.
        if (ad != null) {
            ad.state = adState;
            adsByIdentifier.put(adId, ad);
            return true;
        }
        return false;
    }
}
