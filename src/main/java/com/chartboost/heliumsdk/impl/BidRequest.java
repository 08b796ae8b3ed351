/*
 * Builds the POST body of a bid call: the app id, the placement's name and ad type, the load id,
 * the banner size name, the show count and one JSON object per partner. bidders turns each partner
 * proxy into such an object from its name, its SDK version and the bidderInfo pairs it holds, and
 * the NetworkRequest constructor keeps the body for the bid path of baseUrl.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.ad.HeliumBannerAd;
import com.chartboost.heliumsdk.domain.AdIdentifier;
import com.chartboost.heliumsdk.proxies.BasePartnerProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Asks the server for the bids of a placement, with each partner as a bidder.
 */
public class BidRequest extends NetworkRequest {

    /**
     * @param adIdentifier the placement and its ad type
     * @param placement    the id of this load
     * @param size         the banner size, null for other ad types
     * @param showCount    how often ads of this type have been shown
     * @param listener     answers the request
     * @param proxies      the partners that bid
     * @param adStore      the ads (not used)
     */
    public BidRequest(@NonNull AdIdentifier adIdentifier, @NonNull String placement, @Nullable HeliumBannerAd.Size size,
                      int showCount, @NonNull ResponseListener listener, @NonNull List<BasePartnerProxy> proxies,
                      @NonNull AdRegistry adStore) {
        // A null size leaves the size key out of the body, since json skips null values, so a
        // non-banner load sends no size at all.
        super(baseUrl + "bid", "POST", json("app_id", HeliumSdk.getAppId(),
                "placement_name", adIdentifier.placementName, "ad_type", adIdentifier.adType,
                "placement", placement, "size", size == null ? null : size.name(), "show_count", showCount,
                "bidders", bidders(proxies)), listener);
    }

    @NonNull
    private static JSONArray bidders(@NonNull List<BasePartnerProxy> proxies) {
        JSONArray bidders = new JSONArray();
        for (BasePartnerProxy proxy : proxies) {
            // Each bidder starts with its partner name and version as name-value pairs; for
            // bidderInfo holding token t the list becomes partner, name, version, v, token, t,
            // which json turns into one object.
            ArrayList<Object> bidder = new ArrayList<>(Arrays.asList("partner", proxy.partnerConfig.partnerName,
                    "version", proxy.partnerConfig.version));
            for (Map.Entry<String, String> info : proxy.bidderInfo.entrySet()) {
                bidder.add(info.getKey());
                bidder.add(info.getValue());
            }
            bidders.put(json(bidder.toArray()));
        }
        // An empty proxy list gives an empty array, which is still sent under bidders.
        return bidders;
    }
}
