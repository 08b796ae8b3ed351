/*
 * A Runnable that hands its bid to the auction manager's partner controller, so the load starts on
 * whatever thread runs this task; it returns without waiting and keeps no result.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;

import com.chartboost.heliumsdk.domain.Bid;

/**
 * Precaches one bid of an auction; the answer comes as PrecacheLoadedEvent.
 */
public class LoadBidTask implements Runnable {

    @NonNull
    public final AuctionManager auctionManager;
    @NonNull
    public final Bid bid;

    public LoadBidTask(@NonNull AuctionManager auctionManager, @NonNull Bid bid) {
        this.auctionManager = auctionManager;
        this.bid = bid;
    }

    @Override
    public void run() {
        auctionManager.partnerController.loadBid(bid);
    }
}
