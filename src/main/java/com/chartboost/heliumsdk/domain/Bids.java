/*
 * Turns one bid answer JSON into an ordered list of Bid, each mapped to its partner placement, and
 * keeps the auction id and the rewarded callback data. The cursor activeBid walks the list:
 * getActiveBid returns the current bid, or null once all are used. getPartnerID and getBidInfo
 * describe whichever bid is current. An answer with no usable bid sets an error with code 2
 * instead of throwing. delete stops every bid's timer once the bids are dropped.
 */
package com.chartboost.heliumsdk.domain;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.ad.HeliumBannerAd;
import com.chartboost.heliumsdk.impl.PartnerController;
import com.chartboost.heliumsdk.impl.RewardedCallbackData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ranked bids of one auction, built from the server's bid answer. BidManager loads them in
 * order, from the active bid on, until one loads.
 */
public class Bids {

    @NonNull
    public final AdIdentifier adIdentifier;
    @NonNull
    public final ArrayList<Bid> bids = new ArrayList<>();
    /**
     * Set here only when no bid was parsed.
     */
    @Nullable
    public HeliumAdError error;
    /**
     * An index into bids that may run past the end; getActiveBid turns that case into null.
     */
    public int activeBid;
    @NonNull
    private final String auctionId;
    @Nullable
    private final RewardedCallbackData rewardedCallbackData;

    /**
     * @param partnerController gives each bid its partner placement
     * @param adIdentifier      of the auctioned placement
     * @param size              of the banner (not used)
     * @param response          the bid answer; an empty one gives no bids
     * @param shouldSortBids    sorts the bids by price, highest first
     */
    public Bids(@NonNull PartnerController partnerController, @NonNull AdIdentifier adIdentifier,
                @Nullable HeliumBannerAd.Size size, @NonNull JSONObject response, boolean shouldSortBids) {
        this.adIdentifier = adIdentifier;
        // optString gives an empty string when the answer has no auction id.
        this.auctionId = response.optString("auction_id");
        JSONArray answer = response.optJSONArray("bids");
        // A missing "bids" array leaves the list empty, and entries that are not objects are
        // skipped.
        for (int i = 0; answer != null && i < answer.length(); i++) {
            JSONObject bid = answer.optJSONObject(i);
            if (bid != null) {
                String partner = bid.optString("partner");
                // A missing price or revenue counts as 0 and a missing mediation flag as false. No
                // bid read from an answer is a precaching bid.
                bids.add(new Bid(adIdentifier, partner,
                        partnerController.getPartnerPlacementName(partner, adIdentifier.placementName),
                        bid.optDouble("price", 0), bid.optDouble("ad_revenue", 0),
                        bid.optBoolean("mediation"), false));
            }
        }
        // For example, {"bids": []} gives the error "No bids for banner_main (ad type 2)" with
        // code 2.
        if (bids.isEmpty()) {
            error = new HeliumAdError("No bids for " + adIdentifier, 2);
        }
        if (shouldSortBids) {
            // Sorts highest price first. The sort is stable, so equal prices keep their answer
            // order; prices 1.5, 3.0 and 2.0 become 3.0, 2.0 and 1.5.
            Collections.sort(bids, (first, second) -> Double.compare(second.cpmPrice, first.cpmPrice));
        }
        JSONObject callback = response.optJSONObject("rewarded_callback");
        // The method defaults to GET and a missing max_retries gives 0. Without a
        // rewarded_callback object this data is null.
        rewardedCallbackData = callback == null ? null : new RewardedCallbackData(callback.optString("url"),
                callback.optString("method", "GET"), callback.optString("body"), callback.optInt("max_retries"));
    }

    @Nullable
    public Bid getActiveBid() {
        // For example, with 2 bids an activeBid of 2 gives null, which means every bid has been
        // used.
        return activeBid < bids.size() ? bids.get(activeBid) : null;
    }

    public void incrementActiveBid() {
        activeBid++;
    }

    /**
     * Stops the timeout timers of all bids.
     */
    public void delete() {
        // A cancelled Timer drops its pending tasks and cannot be scheduled again, so these bids
        // cannot be timed after delete.
        for (Bid bid : bids) {
            bid.timeOut.cancel();
        }
    }

    @NonNull
    public String getAuctionID() {
        return auctionId;
    }

    /**
     * The partner of the active bid, or an empty string when no bid is left.
     */
    @NonNull
    public String getPartnerID() {
        Bid bid = getActiveBid();
        return bid == null ? "" : bid.partnerName;
    }

    /**
     * What the app learns of the winning bid.
     */
    @NonNull
    public HashMap<String, String> getBidInfo() {
        // Holds the keys auction-id, partner-id and price. With no bid left, partner and price are
        // empty strings; a price of 2.5 gives "2.5".
        HashMap<String, String> info = new HashMap<>();
        info.put("auction-id", auctionId);
        info.put("partner-id", getPartnerID());
        Bid bid = getActiveBid();
        info.put("price", bid == null ? "" : String.valueOf(bid.cpmPrice));
        return info;
    }

    @Nullable
    public RewardedCallbackData getRewardedCallbackData() {
        return rewardedCallbackData;
    }
}
