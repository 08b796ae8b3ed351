/*
 * POSTs to the impression path of baseUrl a body holding just the auction id, and answers the
 * given listener.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;

/**
 * Tells the server of an impression of the ad of an auction.
 */
public class ImpressionRequest extends NetworkRequest {

    public ImpressionRequest(@NonNull String auctionId, @NonNull ResponseListener listener) {
        super(baseUrl + "impression", "POST", json("auction_id", auctionId), listener);
    }
}
