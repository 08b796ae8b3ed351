/*
 * POSTs to the ranked_list path the auction id from Bids and one JSON object per bid, built by
 * ranked in the order of bids.bids.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;

import com.chartboost.heliumsdk.domain.Bid;
import com.chartboost.heliumsdk.domain.Bids;

import org.json.JSONArray;

/**
 * Tells the server how each bid of an auction fared: its price, its load error and load time.
 */
public class RankedListRequest extends NetworkRequest {

    public RankedListRequest(@NonNull Bids bids, @NonNull ResponseListener listener) {
        super(baseUrl + "ranked_list", "POST", json("auction_id", bids.getAuctionID(), "bids", ranked(bids)), listener);
    }

    @NonNull
    private static JSONArray ranked(@NonNull Bids bids) {
        JSONArray ranked = new JSONArray();
        for (Bid bid : bids.bids) {
            // A bid without an error leaves the error key out; load_time is end minus start, so a
            // bid loaded from 1000 to 1250 reports 250, in whatever unit those fields hold.
            ranked.put(json("partner", bid.partnerName, "price", bid.cpmPrice,
                    "error", bid.error == null ? null : bid.error.message,
                    "load_time", bid.loadTimePartnerEnd - bid.loadTimePartnerStart));
        }
        return ranked;
    }
}
