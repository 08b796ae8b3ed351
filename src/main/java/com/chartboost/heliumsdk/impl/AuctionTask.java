/*
 * Runs on a worker thread for one auction: it blocks until all of the auction's answers are in or
 * the batch timeout passes, then drops the auction from AuctionManager and tells the auction's
 * listener it is complete.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;

import com.chartboost.heliumsdk.utils.LogController;

import java.util.concurrent.TimeUnit;

/**
 * Ends an auction once every bid has answered or SdkConfig.nonProgBatchTimeout seconds have passed.
 */
public class AuctionTask implements Runnable {

    @NonNull
    public final AuctionManager auctionManager;
    @NonNull
    public final AuctionManager.Auction auction;

    public AuctionTask(@NonNull AuctionManager auctionManager, @NonNull AuctionManager.Auction auction) {
        this.auctionManager = auctionManager;
        this.auction = auction;
    }

    @Override
    public void run() {
        try {
            // await returns false when the timeout ran out first; the auction is still completed
            // below, with whatever answers did arrive.
            if (!auction.answers.await(SdkConfig.nonProgBatchTimeout, TimeUnit.SECONDS)) {
                LogController.d("Auction for " + auction.adIdentifier + " timed out");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the thread's owner can see it; the auction is still
            // removed and completed after this.
            Thread.currentThread().interrupt();
        }
        // The two-argument remove drops the entry only while it still maps to this auction, so a
        // newer auction under the same identifier stays.
        auctionManager.auctions.remove(auction.adIdentifier, auction);
        auction.listener.onAuctionComplete(auction.adIdentifier);
    }
}
