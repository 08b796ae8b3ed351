/*
 * A Bid that is always mediated and precaching, with the line item's price and zero ad revenue.
 * Its partner placement is looked up from PartnerController at the moment the line item is read.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;

import com.chartboost.heliumsdk.domain.AdIdentifier;
import com.chartboost.heliumsdk.domain.Bid;

/**
 * A line item of the placement config: a mediated bid that is precached before the placement asks
 * the server for bids.
 */
public class AuctionBid extends Bid {

    public AuctionBid(@NonNull PartnerController partnerController, @NonNull AdIdentifier adIdentifier,
                      @NonNull String partnerName, double price) {
        super(adIdentifier, partnerName, partnerController.getPartnerPlacementName(partnerName, adIdentifier.placementName),
                price, 0, true, true);
    }
}
