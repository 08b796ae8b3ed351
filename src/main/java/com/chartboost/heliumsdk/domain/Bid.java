/*
 * One candidate of an auction. Its partner, placement, price and revenue are fixed when the bid
 * answer or placement config is read; the error, the load times and the timeout record how loading
 * it went.
 */
package com.chartboost.heliumsdk.domain;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.ad.HeliumAdError;

import java.util.Timer;

/**
 * One partner's bid for a placement, and the outcome of loading it.
 */
public class Bid {

    @NonNull
    public final AdIdentifier adIdentifier;
    @NonNull
    public final String partnerName;
    @Nullable
    public final String partnerPlacementName;
    public final double cpmPrice;
    public final double adRevenue;
    /**
     * Set to true by AuctionBid for line items loaded before the bid request. Bids read from a bid
     * answer pass false.
     */
    public final boolean isPreCachingBid;
    private final boolean mediation;

    @Nullable
    public HeliumAdError error;
    /**
     * Times of the partner's load start and end. Both stay 0 until set.
     */
    public long loadTimePartnerStart;
    public long loadTimePartnerEnd;
    // Fails the load when the partner does not answer in time; see PartnerController.loadBid
    @NonNull
    public final Timer timeOut = new Timer(true);

    public Bid(@NonNull AdIdentifier adIdentifier, @NonNull String partnerName, @Nullable String partnerPlacementName,
               double cpmPrice, double adRevenue, boolean mediation, boolean isPreCachingBid) {
        this.adIdentifier = adIdentifier;
        this.partnerName = partnerName;
        this.partnerPlacementName = partnerPlacementName;
        this.cpmPrice = cpmPrice;
        this.adRevenue = adRevenue;
        this.mediation = mediation;
        this.isPreCachingBid = isPreCachingBid;
    }

    /**
     * A mediated bid is a line item of the placement config, not a partner's own bid.
     */
    public boolean isMediation() {
        return mediation;
    }
}
