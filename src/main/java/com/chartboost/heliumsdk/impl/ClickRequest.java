/*
 * POSTs to the click path of baseUrl a body holding only the auction id, and the listener gets the
 * outcome.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;

/**
 * Tells the server of a click on the ad of an auction.
 */
public class ClickRequest extends NetworkRequest {

    public ClickRequest(@NonNull String auctionId, @NonNull ResponseListener listener) {
        super(baseUrl + "click", "POST", json("auction_id", auctionId), listener);
    }
}
