package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.AdIdentifier;
import com.chartboost.heliumsdk.domain.Bid;
import com.chartboost.heliumsdk.domain.Bids;
import com.chartboost.heliumsdk.utils.LogController;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * BidManager loads the bids of an auction one after another until an ad is loaded.
 */
public class BidManager {

    // Variables and objects associated with this class.
    @NonNull
    public final PartnerController partnerController;
    @NonNull
    public final HashMap<AdIdentifier, Bids> pendingBids;

    /**
     * Create a new BidManager that loads bids through the given partner controller.
     *
     * @param partnerController to load bids through
     * @param taskRunner the request executor (not used)
     */
    public BidManager(@NonNull PartnerController partnerController,
                      @NonNull RequestExecutor taskRunner) {
        this.partnerController = partnerController;
        this.pendingBids = new HashMap<>();

        // Registers at construction so onBidLoadedEvent receives AdLoadedEvent posts.
        EventBus.getDefault().register(this);
    }

    /**
     * Load the active bid of the given bids.
     * @param bids the bids to load from
     */
    public final void loadActiveBid(@NonNull final Bids bids) {
        // Find the pending bid to load that is currently the active bid
        Bid pendingBidToLoad = bids.getActiveBid();

        // If there are no active bids to load, the Ad must have failed.
        // Close out the pending bids list and post a finished event.
        if (pendingBidToLoad == null) {
            // The entry is removed before posting, so a later AdLoadedEvent for this identifier
            // finds nothing pending.
            pendingBids.remove(bids.adIdentifier);
            HeliumAdError noFillError = new HeliumAdError("No partner was able to provide an ad for this placement", 0);
            EventBus.getDefault().post(new HeliumAdLoadedEvent(bids.adIdentifier, null, noFillError));
            return;
        }

        // load this bid
        LogController.d("Loading bid for " +  pendingBidToLoad.partnerName + " with placement name " + pendingBidToLoad.partnerPlacementName + " on Helium placement " + pendingBidToLoad.adIdentifier);
        // The result comes back later as an AdLoadedEvent, and onBidLoadedEvent moves to the next
        // bid on failure.
        partnerController.loadBid(pendingBidToLoad);
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        EventBus.getDefault().unregister(this);
    }

    // ----------------------------------------------------
    // Event Handlers
    // ----------------------------------------------------
    @Subscribe
    public void onBidLoadedEvent(@NonNull final AdLoadedEvent event) {
        // See if we were expecting for this bid to load
        Bids bids = pendingBids.get(event.identifier);

        // If there is a load error or there are no pending bids, treat the load as failed.
        if (event.error != null || pendingBids.isEmpty()) {
            // A load counts as failed when it carries an error or nothing at all is pending. With
            // an empty map nothing is posted, so the event is dropped.
            LogController.d("Loading bid FAILED for Helium placement " + event.identifier);

            // If we were expecting this bid, try to load the next one.
            if (bids != null) {
                // Advancing and then reloading walks the bids in order until getActiveBid returns
                // null and loadActiveBid posts the no-fill error.
                bids.incrementActiveBid();
                loadActiveBid(bids);
            } else if (!pendingBids.isEmpty()){
                // Otherwise, if bids are still pending, announce that no ad was found.
                pendingBids.remove(event.identifier);
                // A failure for an identifier that is not in the map still posts a no-ad event for
                // that identifier while other bids are pending.
                HeliumAdError noAdError = new HeliumAdError("Error loading Bids - No Ad Found", 0);
                EventBus.getDefault().post(new HeliumAdLoadedEvent(event.identifier, event.view, noAdError));
            }
            return;
        }

        // If we reach this point, the load succeeded and there are pending bids.

        // If we found the ad identifier, notify the client that the bid is loaded and
        // close it out otherwise do nothing because we were not expecting to get this event
        if (pendingBids.containsKey(event.identifier)) {
            // Removing before posting means a duplicate success event for the same identifier
            // posts nothing.
            pendingBids.remove(event.identifier);

            EventBus.getDefault().post(new HeliumAdLoadedEvent(event.identifier, event.view, null));
        }
    }

}
