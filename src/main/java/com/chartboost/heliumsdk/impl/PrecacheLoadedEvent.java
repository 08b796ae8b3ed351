/*
 * Holds the outcome of one bid's load: the bid, a null error on success, and the partner's view
 * when it gave one. Both a partner's own load answer and BidTimeoutTask come in through
 * onPartnerProxyLoadedAd with these three values.
 */
package com.chartboost.heliumsdk.impl;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.Bid;

/**
 * Posted when a precaching load has ended; AuctionManager counts it against its auction.
 */
public class PrecacheLoadedEvent {

    @NonNull
    public final Bid bid;
    @Nullable
    public final HeliumAdError error;
    @Nullable
    public final View view;

    public PrecacheLoadedEvent(@NonNull Bid bid, @Nullable HeliumAdError error, @Nullable View view) {
        this.bid = bid;
        this.error = error;
        this.view = view;
    }
}
