package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.ad.HeliumBannerAd;
import com.chartboost.heliumsdk.domain.AdIdentifier;
import com.chartboost.heliumsdk.domain.Bids;
import com.chartboost.heliumsdk.proxies.BasePartnerProxy;

import java.util.ArrayList;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Bid requester will perform a bid request and communicate results back through RankedListReadyEvent
 */
public class BidRequester {

    //               References to child instances and objects of this class
    @NonNull
    public final AdRegistry adStore;
    @NonNull
    public final RequestExecutor taskRunner;
    @NonNull
    public final AuctionManager placementManager;
    @NonNull
    public final PartnerController partnerController;

    /**
     * Creates an instance of the BidRequester
     *
     * @param partnerController of the auction
     * @param adStore           passed on to the bid request
     * @param taskRunner        for scheduling request tasks
     * @param placementManager  for getting placement config
     */
    public BidRequester(@NonNull PartnerController partnerController,
                        @NonNull AdRegistry adStore,
                        @NonNull RequestExecutor taskRunner,
                        @NonNull AuctionManager placementManager) {
        this.taskRunner = taskRunner;
        this.adStore = adStore;
        this.partnerController = partnerController;
        this.placementManager = placementManager;
    }

    /**
     * Performs a request for bids by ad identifier and placement name.  When bids finish processing a
     * RankedListReadyEvent will be dispatched.
     *
     * @param adIdentifier the ad identifier
     * @param placement the placement name
     * @param placementSize placement size
     * @param preCachingTimeWindow time window for this bid request
     */
    public void requestBids(final @NonNull AdIdentifier adIdentifier,
                            final @NonNull String placement,
                            final @Nullable HeliumBannerAd.Size placementSize,
                            final int preCachingTimeWindow) {

        final NetworkRequest.ResponseListener responseListener = new NetworkRequest.ResponseListener() {
            @Override
            public void onSuccess(@NonNull final NetworkRequest request,
                                  @NonNull final JSONObject response) {

                // Success and failure both post RankedListReadyEvent carrying a Bids, so
                // subscribers handle one event type. On success, the error is whatever Bids
                // reports.
                Bids bids = new Bids(partnerController, adIdentifier, placementSize, response, SdkConfig.shouldSortBids);
                EventBus.getDefault().post(new RankedListReadyEvent(adIdentifier, bids, bids.error));
            }

            @Override
            public void onError(@NonNull final NetworkRequest request, @NonNull final RequestError requestError) {
                // Built from an empty JSON object, so the failure event still carries a non-null
                // Bids.
                Bids bids = new Bids(partnerController,adIdentifier, placementSize, new JSONObject(), SdkConfig.shouldSortBids);

                // Create a Helium ad error based on the request error
                HeliumAdError heliumAdError = null;
                // Request error types 1, 2 and 3 map to Helium error codes 3, 5 and 2. Any other
                // type maps to 11.
                switch (requestError.errorType) {
                    case 1:
                        heliumAdError = new HeliumAdError(requestError.message, 3);
                        break;
                    case 2:
                        heliumAdError = new HeliumAdError(requestError.message, 5);
                        break;
                    case 3:
                        heliumAdError = new HeliumAdError(requestError.message, 2);
                        break;
                    default:
                        heliumAdError = new HeliumAdError(requestError.message, 11);
                }

                // Communicate a fail/error event
                EventBus.getDefault().post(new RankedListReadyEvent(adIdentifier, bids, heliumAdError));
            }
        };

        // A new list of the proxies present at request time, skipping null values. Proxies added
        // later are not part of this request.
        ArrayList<BasePartnerProxy> basePartnerProxies = new ArrayList<>();
        for (Map.Entry<String, BasePartnerProxy> entry : partnerController.proxies.entrySet()) {
            BasePartnerProxy proxy = entry.getValue();
            if (proxy != null) {
                basePartnerProxies.add(proxy);
            }
        }
        // Create and schedule a request call.
        final BidRequest request = new BidRequest(
                adIdentifier,
                placement,
                placementSize,
                preCachingTimeWindow,
                responseListener,
                basePartnerProxies,
                adStore
        );

        // requestBids returns without waiting, and results arrive only through responseListener.
        taskRunner.executor.execute(new RequestExecutor.RequestTask(request));
    }
}
