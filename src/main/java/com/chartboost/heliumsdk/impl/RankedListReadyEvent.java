/*
 * Extends AdEvent with the auction's bids; bids is never null, so an auction that ended in error
 * still carries a Bids object next to that error.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.AdIdentifier;
import com.chartboost.heliumsdk.domain.Bids;

/**
 * Posted by BidRequester with the bids of an auction, or with the error that ended it.
 */
public class RankedListReadyEvent extends AdEvent {

    @NonNull
    public final Bids bids;

    public RankedListReadyEvent(@NonNull AdIdentifier adIdentifier, @NonNull Bids bids, @Nullable HeliumAdError error) {
        super(adIdentifier, error);
        this.bids = bids;
    }
}
