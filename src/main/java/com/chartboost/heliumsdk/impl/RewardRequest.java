/*
 * POSTs to the reward path of baseUrl a body holding only the auction id, and answers the
 * listener.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;

/**
 * Tells the server that the ad of an auction rewarded the user.
 */
public class RewardRequest extends NetworkRequest {

    public RewardRequest(@NonNull String auctionId, @NonNull ResponseListener listener) {
        super(baseUrl + "reward", "POST", json("auction_id", auctionId), listener);
    }
}
