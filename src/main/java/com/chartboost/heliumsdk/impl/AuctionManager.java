/*
 * Keeps the line items of the placement config as AuctionBid objects and tracks one Auction per
 * placement. applyPlacementConfig replaces the whole list from a placements answer and stores that
 * answer in SharedPreferences. Each Auction holds a latch sized to its bids. onPrecacheLoaded,
 * subscribed on the EventBus, counts that latch down when a precache of one of those bids answers,
 * so a waiter on the latch learns when every bid has answered.
 */
package com.chartboost.heliumsdk.impl;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.chartboost.heliumsdk.domain.AdIdentifier;
import com.chartboost.heliumsdk.domain.Bid;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the line items of the placement config as bids, and runs the auctions that precache them
 * before a placement asks the server for bids.
 */
public class AuctionManager {

    @NonNull
    public final Object lock = new Object();
    // Keeps the last placement config under HELIUM_PLACEMENTS_IDENTIFIER
    @NonNull
    public final SharedPreferences preferences;
    /**
     * Holds the line items of all placements together. A placement's bids are the entries whose
     * adIdentifier matches it.
     */
    @NonNull
    public final List<AuctionBid> auctionBids = new CopyOnWriteArrayList<>();
    /**
     * Keyed by AdIdentifier, so a placement has at most one auction here. onPrecacheLoaded finds
     * it through the bid's identifier.
     */
    @NonNull
    public final ConcurrentHashMap<AdIdentifier, Auction> auctions = new ConcurrentHashMap<>();
    @NonNull
    public final Executor executor = Executors.newCachedThreadPool();
    @NonNull
    public final PartnerController partnerController;

    public AuctionManager(@NonNull Context context, @NonNull PartnerController partnerController) {
        this.partnerController = partnerController;
        this.preferences = context.getSharedPreferences("HELIUM_PLACEMENTS_IDENTIFIER", Context.MODE_PRIVATE);
        // Subscribes onPrecacheLoaded. Nothing here unregisters it, so the manager stays
        // subscribed.
        EventBus.getDefault().register(this);
    }

    /**
     * Replaces the held bids with the line items of a placements answer, and keeps the answer.
     */
    public static void applyPlacementConfig(@NonNull AuctionManager manager, @NonNull JSONObject response) {
        JSONArray placements = response.optJSONArray("placements");
        // An answer without a placements array leaves both the held bids and the stored answer
        // unchanged.
        if (placements == null) {
            return;
        }
        ArrayList<AuctionBid> bids = new ArrayList<>();
        for (int i = 0; i < placements.length(); i++) {
            JSONObject placement = placements.optJSONObject(i);
            // Placements that are not objects, or that have no line_items, add nothing.
            JSONArray lineItems = placement == null ? null : placement.optJSONArray("line_items");
            for (int k = 0; lineItems != null && k < lineItems.length(); k++) {
                JSONObject lineItem = lineItems.optJSONObject(k);
                if (lineItem != null) {
                    // For example, placement "interstitial_main" with ad_type 0 and a line item
                    // priced 1.2 gives an AuctionBid for that identifier at 1.2. A missing price
                    // or ad_type counts as 0.
                    bids.add(new AuctionBid(manager.partnerController,
                            new AdIdentifier(placement.optInt("ad_type"), placement.optString("placement")),
                            lineItem.optString("partner"), lineItem.optDouble("price", 0)));
                }
            }
        }
        // The new list is built first and swapped in last. Every old line item goes, including
        // those of placements missing from this answer.
        manager.auctionBids.clear();
        manager.auctionBids.addAll(bids);
        // The whole answer is stored as text, and apply writes it asynchronously.
        manager.preferences.edit().putString("HELIUM_PLACEMENTS_IDENTIFIER", response.toString()).apply();
    }

    /**
     * Counts a precache answer against the auction of its placement.
     */
    @Subscribe
    public void onPrecacheLoaded(@NonNull PrecacheLoadedEvent event) {
        Auction auction = auctions.get(event.bid.adIdentifier);
        // Ignores answers for placements with no auction and for bids not in the auction, such as
        // a bid from an earlier auction of the same placement. contains compares by identity,
        // because Bid does not override equals.
        if (auction != null && auction.bids.contains(event.bid)) {
            // Answers after the count reaches zero have no effect, because countDown does nothing
            // at zero.
            auction.answers.countDown();
        }
    }

    /**
     * Told when an auction has ended.
     */
    public interface AuctionListener {
        void onAuctionComplete(@NonNull AdIdentifier adIdentifier);
    }

    /**
     * One placement's auction over its held bids.
     */
    public static class Auction {

        @NonNull
        public final AdIdentifier adIdentifier;
        @NonNull
        public final List<Bid> bids;
        @NonNull
        public final AuctionListener listener;
        // Counts down once for each bid that has answered
        @NonNull
        public final CountDownLatch answers;

        public Auction(@NonNull AdIdentifier adIdentifier, @NonNull List<Bid> bids, @NonNull AuctionListener listener) {
            this.adIdentifier = adIdentifier;
            this.bids = bids;
            this.listener = listener;
            // Sized to the bids at creation, so bids added to the list later are not counted. An
            // auction with no bids starts at zero, and waiting on it returns at once.
            this.answers = new CountDownLatch(bids.size());
        }
    }
}
