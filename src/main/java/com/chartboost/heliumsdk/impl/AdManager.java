/*
 * Coordinates each ad placement from load to show. Public load, show and finalize calls are moved
 * onto a two-thread pool, while partner and server outcomes arrive as EventBus events handled by
 * the @Subscribe methods. Each placement is an Ad entry in the AdRegistry, keyed by ad type and
 * placement name. Its integer state goes to 1 when a load starts, 2 on a ranked list, 3 once the
 * partner has loaded, 4 while showing and 5 after a show. It goes to 0 after a failed ranked list
 * or a finished banner show, and to 6 when a ready ad stops being ready. Results reach the app
 * through the listener of the newest HeliumAd stored for that placement.
 */
package com.chartboost.heliumsdk.impl;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.ad.HeliumAd;
import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.ad.HeliumBannerAd;
import com.chartboost.heliumsdk.ad.HeliumBannerAdListener;
import com.chartboost.heliumsdk.ad.HeliumInterstitialAd;
import com.chartboost.heliumsdk.ad.HeliumRewardedAd;
import com.chartboost.heliumsdk.domain.Ad;
import com.chartboost.heliumsdk.domain.AdIdentifier;
import com.chartboost.heliumsdk.domain.Bid;
import com.chartboost.heliumsdk.domain.Bids;
import com.chartboost.heliumsdk.proxies.BasePartnerProxy;
import com.chartboost.heliumsdk.utils.LogController;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {

    @NonNull
    public final BidManager bidManager;
    @NonNull
    public final PartnerController partnerController;
    @NonNull
    public final RequestExecutor requestExecutor;
    @NonNull
    public final BidRequester bidRequester;
    @NonNull
    public final AuctionManager auctionManager;
    /**
     * Main-looper handler that onHeliumAdDidReceiveRewardEvent passes to sendCallbackRequest, so
     * retries of a rewarded callback are scheduled on the main thread before being queued on the
     * request executor.
     */
    @NonNull
    public final Handler mainHandler;

    /**
     * Registry of Ad entries keyed by AdIdentifier; every event handler locks on it, so the
     * handlers do not interleave with each other.
     */
    public final AdRegistry adStore;
    /**
     * Fixed pool of two threads that runs runLoadAd, runShowAd and runFinalizeAd, so the public
     * entry points return before the work is done and two such jobs can run at the same time.
     */
    public final Executor executor;

    /**
     * Start value of the show counters, and the show count used when an ad type is none of 0, 1 or
     * 2.
     */
    public static final int ZERO = 0;
    /**
     * Per-type show counts, raised in onHeliumAdShown and passed to requestBids on each later load
     * of that type.
     */
    public int bannerShowCount;
    public int interstitialShowCount;
    public int rewardedShowCount;

    public AdManager(@NonNull BidManager bidManager, @NonNull PartnerController partnerController,
              @NonNull BidRequester bidRequester, @NonNull RequestExecutor requestExecutor,
              @NonNull AuctionManager auctionManager, @NonNull AdRegistry adRegistry) {
        this.bidManager = bidManager;
        this.partnerController = partnerController;
        this.requestExecutor = requestExecutor;
        this.bidRequester = bidRequester;
        this.auctionManager = auctionManager;
        this.interstitialShowCount = ZERO;
        this.rewardedShowCount = ZERO;
        this.bannerShowCount = ZERO;

        EventBus.getDefault().register(this);
        this.adStore = adRegistry;
        executor = Executors.newFixedThreadPool(2);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Drops the placement's registry entry whatever its state, so the next load for it finds no
     * entry and builds a fresh Ad.
     */
    private void runFinalizeAd(HeliumAd ad) {
        AdIdentifier adIdentifier = new AdIdentifier(ad.getAdType(), ad.getPlacementName());
        adStore.removeAd(adIdentifier);
    }

    /**
     * Queues the removal on the pool and returns at once; a null ad is only logged.
     */
    public void finalizeAd(@Nullable HeliumAd ad) {
        if (ad != null) {
            executor.execute(() -> runFinalizeAd(ad));
        } else {
            LogController.i("Can't finalize ad. HeliumAd is null");
        }
    }

    /**
     * Starts a load unless the placement is already busy. An existing registry entry is reused and
     * bound to the newest HeliumAd, so later events reach the listeners the app passed most
     * recently. Loads run one at a time, so two loads on the pool's threads can't both pass the
     * busy check.
     */
    private synchronized void runLoadAd(HeliumAd heliumAd) {
        AdIdentifier adIdentifier = new AdIdentifier(heliumAd.getAdType(), heliumAd.getPlacementName());
        // The key is built from type and placement name in the same way as in every other method
        // here, so all of them reach the same entry.
        Ad internalAd = adStore.adsByIdentifier.get(adIdentifier);
        boolean createNewAd = internalAd == null;
        if (createNewAd) {
            internalAd = new Ad(heliumAd);
        } else {
            // The swap happens before the busy check, so even a load that is rejected below leaves
            // this newer HeliumAd bound to the entry.
            internalAd.heliumAd = heliumAd;
        }

        // The load notification is sent before the busy check, so a rejected load still posts an
        // AdEventRequest, carrying the state name the entry has at that moment.
        if (SdkConfig.shouldNotifyLoads) {
            StringBuilder builder = new StringBuilder();
            // The uuid prefix is created once, kept in a static field and shared by all ads. The
            // millisecond clock suffix makes ids differ between loads: the same prefix followed by
            // 1000 on one load and by 1500 on a load half a second later.
            if (IdGenerator.uuid == null) {
                IdGenerator.uuid = UUID.randomUUID().toString();
            }
            // adId only changes here, so without notifications a reused entry keeps its earlier
            // adId, and that is the id requestBids receives below.
            internalAd.adId = builder.append(IdGenerator.uuid).append(System.currentTimeMillis()).toString();
            int requestAdType = heliumAd.getAdType();
            // Maps the numeric type to the label sent with the event; any value outside 0 to 2 is
            // sent as unknown.
            String adType = requestAdType == 0 ? "interstitial"
                    : requestAdType == 1 ? "rewarded"
                    : requestAdType == 2 ? "banner"
                    : "unknown";
            AdEventRequest adEventRequest = new AdEventRequest(adIdentifier.placementName, adType, internalAd.adId,
                    internalAd.getStateName(), new LoadCallback(this));
            requestExecutor.executor.execute(new RequestExecutor.RequestTask(adEventRequest));
        }

        int state = internalAd.state;
        // States 1, 2, 3 and 5 count as busy. A load is accepted from other states, such as 0
        // after a failed ranked list or 6 after readiness was lost.
        if (state == 1 || state == 2 || state == 3 || state == 5) {
            // Ad types: 0 = interstitial, 1 = rewarded, 2 = banner
            switch (heliumAd.getAdType()) {
                case 1:
                    final HeliumAdError error = new HeliumAdError("Rewarded Load Failed, placement is already loading", 11);
                    final HeliumRewardedAd rewardedAd = ((HeliumRewardedAd) heliumAd);
                    rewardedAd.heliumRewardedAdListener.didCache(heliumAd.getPlacementName(), error);
                    break;
                case 0:
                    final HeliumAdError interstitialError = new HeliumAdError("Interstitial Load Failed, placement is already loading", 11);
                    final HeliumInterstitialAd interstitialAd = ((HeliumInterstitialAd) heliumAd);
                    interstitialAd.heliumInterstitialAdListener.didCache(heliumAd.getPlacementName(), interstitialError);
                    break;
                case 2:
                    final HeliumBannerAd bannerAd = ((HeliumBannerAd) heliumAd);
                    // An auto-refreshing banner only logs the rejection. Otherwise its listener
                    // gets code 11, or an error is logged when the banner has no listener.
                    if (bannerAd.getShouldSuppressListeners()) {
                        LogController.w("Banner Load Failed, placement is already loading during auto refresh");
                    } else {
                        final HeliumBannerAdListener bannerAdListener = bannerAd.getHeliumBannerAdListener();
                        if (bannerAdListener != null) {
                            bannerAdListener.didCache(heliumAd.getPlacementName(), new HeliumAdError("Banner Load Failed, placement is already loading", 11));
                        } else {
                            LogController.e("The Helium SDK Banner is detached on load error");
                        }
                    }
                    break;
            }
            // Returning before the state change leaves the entry as it was, apart from the
            // HeliumAd swap above.
            return;
        }
        // Marks the placement busy and stores it; a new Ad enters the registry only here, after
        // passing the busy check.
        internalAd.state = 1;
        adStore.adsByIdentifier.put(internalAd.identifier, internalAd);

        int adType = internalAd.identifier.adType;
        String id = internalAd.adId;
        // Picks the show count of this ad type; it stays 0 for a type other than 0, 1 or 2.
        int showCount = AdManager.ZERO;
        switch (adType) {
            case 0:
                showCount = interstitialShowCount;
                break;
            case 1:
                showCount = rewardedShowCount;
                break;
            case 2:
                showCount = bannerShowCount;
                break;
        }
        // Each registered partner proxy refreshes its bidder info before any bid request is built;
        // null map values are skipped.
        for (String partnerName : partnerController.proxies.keySet()) {
            BasePartnerProxy proxy = partnerController.proxies.get(partnerName);
            if (proxy != null) {
                proxy.updateBidderInfo();
            }
        }
        // Banners skip the auction and request bids at once with their size. The other types first
        // go through any auction bids held for this placement.
        if (internalAd.identifier.adType == 2) {
            HeliumBannerAd bannerAd = ((HeliumBannerAd) heliumAd);
            bidRequester.requestBids(adIdentifier, id, bannerAd.getSize(), showCount);
        } else {
            // Copied into a final local so the listener can capture it; later changes to the
            // counters do not affect this load.
            final int auctionShowCount = showCount;
            // Both paths below end in the same requestBids call with a null size, using the adId
            // and show count fixed at this point.
            AuctionManager.AuctionListener auctionListener = new AuctionManager.AuctionListener() {
                @Override
                public void onAuctionComplete(@NonNull AdIdentifier auctionIdentifier) {
                    bidRequester.requestBids(auctionIdentifier, id, null, auctionShowCount);
                }
            };
            // Collect the bids already held for this placement
            ArrayList<Bid> auctionBids = new ArrayList<>();
            // Only held bids whose identifier equals this placement's identifier join the auction;
            // bids for other placements stay in auctionManager.auctionBids.
            for (AuctionBid bid : auctionManager.auctionBids) {
                if (bid.adIdentifier.equals(adIdentifier)) {
                    auctionBids.add(bid);
                }
            }
            // With no held bids the listener fires right away on this pool thread, so bids are
            // requested without any auction work.
            if (auctionBids.isEmpty()) {
                auctionListener.onAuctionComplete(adIdentifier);
            } else {
                // The auction is stored under the placement's identifier, replacing any earlier
                // auction stored for it, and carries the listener that leads to requestBids.
                AuctionManager.Auction auction = new AuctionManager.Auction(adIdentifier, auctionBids, auctionListener);
                auctionManager.auctions.put(adIdentifier, auction);
                // One LoadBidTask per held bid is queued on the auction executor, and the
                // AuctionTask is queued after all of them.
                for (Bid bid : auctionBids) {
                    auctionManager.executor.execute(new LoadBidTask(auctionManager, bid));
                }
                auctionManager.executor.execute(new AuctionTask(auctionManager, auction));
            }
        }
    }

    /**
     * Queues the load on the pool and returns at once; outcomes reach the app later through the
     * ad's listener. A null ad is only logged.
     */
    public void loadAd(HeliumAd ad) {
        if (ad != null) {
            executor.execute(() -> runLoadAd(ad));
        } else {
            LogController.i("Can't load ad. HeliumAd is null");
        }
    }

    /**
     * Runs on the caller's thread. It returns true only when the entry exists, has an active bid,
     * that bid's partner proxy is registered and the proxy reports the bid ready to show; every
     * other case returns false.
     */
    public boolean canShowAd(@NonNull HeliumAd heliumAd) {
        final AdIdentifier adIdentifier = new AdIdentifier(heliumAd.getAdType(), heliumAd.getPlacementName());
        final Ad adValue = adStore.adsByIdentifier.get(adIdentifier);
        boolean canShow = false;
        if (adValue != null) {
            final Bids adBids = adValue.bids;
            if (adBids != null && adBids.getActiveBid() != null) {
                BasePartnerProxy proxy = partnerController.proxies.get(adValue.bids.getActiveBid().partnerName);
                if (proxy != null) {
                    canShow = proxy.readyToShow(adValue.bids.getActiveBid());
                }
            }
            // If the ad was previously ready to be shown, but no longer is, update its state.
            if (adValue.state == 3 && !canShow) {
                // State 6 is not one of the busy states in runLoadAd, so after this change the app
                // can load the placement again.
                adStore.setAdState(adIdentifier, 6);
            }
        }
        return canShow;
    }

    /**
     * Undoes the EventBus registration made in the constructor.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shows only from state 2 or 3. The state becomes 4 before the partner is asked, so a repeated
     * show falls into the failure branch below. Partner problems go to proxyListener rather
     * than the ad's listener, with code 11 for no proxy, 13 for an unsupported type and 7 for not
     * ready.
     */
    private void runShowAd(HeliumAd heliumAd) {
        final AdIdentifier adIdentifier = new AdIdentifier(heliumAd.getAdType(), heliumAd.getPlacementName());
        final Ad adValue = adStore.adsByIdentifier.get(adIdentifier);
        if (adValue != null) {
            // State 2 is set in onRankedListReady and 3 in onHeliumAdLoaded, so a show can begin
            // before the partner has reported its load.
            if (adValue.state == 3 || adValue.state == 2) {
                adStore.setAdState(adIdentifier, 4);
                // The active bid picks the partner proxy through its partnerName.
                Bid activeBid = adValue.bids.getActiveBid();
                BasePartnerProxy proxy = partnerController.proxies.get(activeBid.partnerName);
                // The checks run in order: missing proxy, then an ad type the proxy does not
                // support, then a proxy that is not ready. Only when all three pass is show
                // called.
                if (proxy == null) {
                    partnerController.proxyListener.onPartnerProxyShowedAd(activeBid.adIdentifier,
                            new HeliumAdError("PartnerController failure, partner proxy is null", 11));
                } else if (!proxy.supportedAdTypes.contains(activeBid.adIdentifier.adType)) {
                    partnerController.proxyListener.onPartnerProxyShowedAd(activeBid.adIdentifier,
                            new HeliumAdError("PartnerController failure, wrong ad type", 13));
                } else if (!proxy.isReady()) {
                    partnerController.proxyListener.onPartnerProxyShowedAd(activeBid.adIdentifier,
                            new HeliumAdError("PartnerController failure, partner proxy is not ready", 7));
                } else {
                    proxy.show(activeBid);
                }
            } else {
                // Any other state fails the show with code 11 and the state name in the message,
                // for example a second show while the entry is in state 4.
                switch (heliumAd.getAdType()) {
                    case 1:
                        ((HeliumRewardedAd) heliumAd).heliumRewardedAdListener.didShow(heliumAd.getPlacementName(), new HeliumAdError("Rewarded Show Failed, state = " + adValue.getStateName(), 11));
                        break;
                    case 0:
                        ((HeliumInterstitialAd) heliumAd).heliumInterstitialAdListener.didShow(heliumAd.getPlacementName(), new HeliumAdError("Interstitial Show Failed, state = " + adValue.getStateName(), 11));
                        break;
                    case 2:
                        // A banner in state 0 ends here without a log or a listener call.
                        if (adValue.state != 0) {
                            final HeliumBannerAd bannerAd = ((HeliumBannerAd) heliumAd);
                            if (bannerAd.getShouldSuppressListeners()) {
                                LogController.i(heliumAd.getPlacementName() + " Banner show failed");
                            } else {
                                final HeliumBannerAdListener bannerAdListener = bannerAd.getHeliumBannerAdListener();
                                if (bannerAdListener != null) {
                                    bannerAdListener.didShow(heliumAd.getPlacementName(), new HeliumAdError("Banner Show Failed, state = " + adValue.getStateName(), 11));
                                } else {
                                    LogController.e("The Helium SDK Banner is detached on show failed.");
                                }
                            }
                        }
                }
            }
        } else if (heliumAd.getAdType() == 0) {
            final HeliumInterstitialAd interstitialAd = ((HeliumInterstitialAd) heliumAd);
            interstitialAd.heliumInterstitialAdListener.didShow(heliumAd.getPlacementName(), new HeliumAdError("Interstitial Show Failed, lost reference to ad", 11));
        } else if (heliumAd.getAdType() == 1) {
            final HeliumRewardedAd rewardedAd = ((HeliumRewardedAd) heliumAd);
            rewardedAd.heliumRewardedAdListener.didShow(heliumAd.getPlacementName(), new HeliumAdError("Rewarded Show Failed, lost reference to ad", 11));
        } else if (heliumAd.getAdType() == 2) {
            final HeliumBannerAd bannerAd = ((HeliumBannerAd) heliumAd);
            if (bannerAd.getShouldSuppressListeners()) {
                LogController.w(heliumAd.getPlacementName() + " Banner show lost reference to ad.");
            } else {
                final HeliumBannerAdListener bannerAdListener = bannerAd.getHeliumBannerAdListener();
                if (bannerAdListener != null) {
                    bannerAdListener.didShow(heliumAd.getPlacementName(), new HeliumAdError("Banner Show Failed, lost reference to ad", 11));
                } else {
                    LogController.e("The Helium SDK Banner is detached on show failed.");
                }
            }
        }
    }

    /**
     * Queues the show on the pool and returns at once; a null ad is only logged.
     */
    public void showAd(@Nullable HeliumAd ad) {
        if (ad != null) {
            executor.execute(() -> runShowAd(ad));
        } else {
            LogController.i("Can't show ad. HeliumAd is null");
        }
    }

    /**
     * Reports a click to the server with the entry's auction ID, and the response is ignored
     * either way. Without an entry the failure is logged locally and to the server.
     */
    @Subscribe
    public void onHeliumAdClicked(@NonNull HeliumAdClickedEvent event) {
        synchronized (adStore) {
            final Ad ad = adStore.getAd(event.identifier);
            if (ad != null) {
                ClickRequest clickRequest = new ClickRequest(ad.bids.getAuctionID(), new NetworkRequest.ResponseListener() {
                    @Override
                    public void onSuccess(@NonNull NetworkRequest request, @NonNull JSONObject response) {
                    }

                    @Override
                    public void onError(@NonNull NetworkRequest request, @NonNull RequestError error) {

                    }
                });
                requestExecutor.executor.execute(new RequestExecutor.RequestTask(clickRequest));
            } else {
                LogController.e("Helium Ad failed to click, internal heliumError");
                LogController.logErrorToServer("", "b", "click_ad", "", "", new HeliumAdError("onHeliumAdClicked event failed", 11));
            }
        }
    }

    /**
     * Tells the app the ad closed, passing on the event's error, then removes the entry so the
     * next load starts from a fresh Ad. For an identifier with no entry nothing happens.
     */
    @Subscribe
    public void onHeliumAdClosed(@NonNull HeliumAdClosedEvent event) {
        synchronized (adStore) {
            final Ad ad = adStore.getAd(event.identifier);
            if (ad != null) {
                switch (ad.identifier.adType) {
                    case 0:
                        ((HeliumInterstitialAd) ad.heliumAd).heliumInterstitialAdListener.didClose(event.identifier.placementName, event.error);
                        break;
                    case 1:
                        ((HeliumRewardedAd) ad.heliumAd).heliumRewardedAdListener.didClose(event.identifier.placementName, event.error);
                        break;
                    case 2:
                        final HeliumBannerAdListener bannerAdListener = ((HeliumBannerAd) ad.heliumAd).getHeliumBannerAdListener();
                        if (bannerAdListener != null) {
                            bannerAdListener.didClose(event.identifier.placementName, event.error);
                        } else {
                            LogController.e("The Helium SDK Banner is detached on onHeliumAdClosed.");
                        }
                        break;
                }
                adStore.removeAd(event.identifier);
            }
        }
    }

    /**
     * Acts only for rewarded entries, in three steps: the app's didReceiveReward, a RewardRequest
     * with the auction ID, then a server-side callback with retries when the bids carry rewarded
     * callback data.
     */
    @Subscribe
    public void onHeliumAdDidReceiveRewardEvent(@NonNull HeliumRewardEvent event) {
        synchronized (adStore) {
            final Ad ad = adStore.getAd(event.identifier);

            if (ad != null && ad.identifier.adType == 1) {
                ((HeliumRewardedAd) ad.heliumAd).heliumRewardedAdListener.didReceiveReward(event.identifier.placementName, event.reward);
                RewardRequest rewardRequest = new RewardRequest(ad.bids.getAuctionID(),
                        new NetworkRequest.ResponseListener() {
                            @Override
                            public void onSuccess(@NonNull NetworkRequest request,
                                                  @NonNull JSONObject response) {
                            }

                            @Override
                            public void onError(@NonNull NetworkRequest request,
                                                @NonNull RequestError error) {

                            }
                        });
                requestExecutor.executor.execute(new RequestExecutor.RequestTask(rewardRequest));

                final HeliumAd heliumAd = ad.heliumAd;
                final Bids adBids = ad.bids;
                // The server callback is skipped when the entry has no bids or the bids have no
                // callback data.
                if (adBids != null && heliumAd instanceof HeliumRewardedAd) {
                    RewardedCallbackData rewardedCallbackData = adBids.getRewardedCallbackData();
                    if (rewardedCallbackData != null) {
                        // The payload holds the current time, the app's custom data and the event
                        // bid's revenue, price and partner name, which replaceMacros puts into the
                        // URL and the body.
                        RewardPayload rewardPayload = new RewardPayload(System.currentTimeMillis(),
                                ((HeliumRewardedAd) heliumAd).getCustomData(),
                                event.bid.adRevenue,
                                event.bid.cpmPrice,
                                event.bid.partnerName);
                        try {
                            // Only a POST sends a body, parsed as JSON after macro replacement
                            // with the flag false, while the URL uses the flag true. Any other
                            // method sends a null body.
                            JSONObject body = "POST".equals(rewardedCallbackData.method)
                                    ? new JSONObject(rewardPayload.replaceMacros(rewardedCallbackData.body, false))
                                    : null;
                            // maxRetries sets how many times a failed callback is repeated, one
                            // second apart.
                            sendCallbackRequest(mainHandler, requestExecutor,
                                    rewardPayload.replaceMacros(rewardedCallbackData.url, true),
                                    rewardedCallbackData.method,
                                    body,
                                    rewardedCallbackData.maxRetries);
                        } catch (JSONException e) {
                            // A body that is not valid JSON drops the server callback; the reward
                            // has already reached the app and the RewardRequest is already queued.
                            LogController.w("Unable to create rewarded callback request.");
                        }
                    }
                }
            }
        }
    }

    @Subscribe
    public void onHeliumAdImpressionRecorded(@NonNull HeliumImpressionEvent event) {
        synchronized (adStore) {
            final Ad ad = adStore.getAd(event.identifier);
            if (ad != null) {
                // With test mode 1 no impression goes to the server; any other value sends one
                // with the entry's auction ID.
                boolean shouldSendImpressionToServer = HeliumSdk.getTestMode() != 1;
                if (shouldSendImpressionToServer) {
                    // Send impression event to heliumSDK server
                    ImpressionRequest impressionRequest = new ImpressionRequest(ad.bids.getAuctionID(), new NetworkRequest.ResponseListener() {
                        @Override
                        public void onSuccess(@NonNull NetworkRequest request, @NonNull JSONObject response) {
                        }

                        @Override
                        public void onError(@NonNull NetworkRequest request, @NonNull RequestError error) {

                        }
                    });
                    requestExecutor.executor.execute(new RequestExecutor.RequestTask(impressionRequest));
                }
            } else {
                // A missing entry is logged locally and to the server.
                LogController.e("Helium Ad failed to record impression, internal heliumError");
                LogController.logErrorToServer("", "b", "did_recorded_ad", "", "", new HeliumAdError("onHeliumAdImpressionRecorded event failed", 11));
            }
        }
    }

    /**
     * Handles the partner's load result. An error is logged to the server and the entry removed,
     * while a success reports the winning bid, sends the ranked list and moves the entry to 3.
     * Both then report didCache with the event's error, which is null on success.
     */
    @Subscribe
    public void onHeliumAdLoaded(@NonNull HeliumAdLoadedEvent event) {
        synchronized (adStore) {
            final Ad ad = adStore.getAd(event.identifier);
            if (ad != null) {
                if (event.error != null) {
                    LogController.logErrorToServer(ad.bids.getAuctionID(), "b", "load_ad", ad.bids.getPartnerID(), partnerController.getPartnerVersion(ad.bids.getPartnerID()), event.error);
                    // ad was read before the removal, so the didCache call below still reaches the
                    // app, and the next load creates a fresh Ad.
                    adStore.removeAd(event.identifier);
                } else {
                    switch (ad.identifier.adType) {
                        case 1:
                            ((HeliumRewardedAd) ad.heliumAd).heliumRewardedAdListener.didReceiveWinningBid(event.identifier.placementName, ad.bids.getBidInfo());
                            break;
                        case 0:
                            ((HeliumInterstitialAd) ad.heliumAd).heliumInterstitialAdListener.didReceiveWinningBid(event.identifier.placementName, ad.bids.getBidInfo());
                            break;
                        case 2:
                            final HeliumBannerAd heliumBannerAd = (HeliumBannerAd) ad.heliumAd;
                            // For a banner whose listeners are suppressed, the winning bid only
                            // goes to the log.
                            if (heliumBannerAd.getShouldSuppressListeners()) {
                                LogController.i(event.identifier.placementName + " Banner auto refreshed didReceiveWinningBid: " + ad.bids.getBidInfo());
                            } else {
                                final HeliumBannerAdListener bannerAdListener = heliumBannerAd.getHeliumBannerAdListener();
                                if (bannerAdListener != null) {
                                    bannerAdListener.didReceiveWinningBid(event.identifier.placementName, ad.bids.getBidInfo());
                                } else {
                                    LogController.e("The Helium SDK Banner is detached on onHeliumAdLoaded for didReceiveWinningBid");
                                }
                            }
                            break;
                    }
                    LogController.d("Helium Ad successfully loaded for " + event.identifier);
                    RankedListRequest rankedListRequest = new RankedListRequest(ad.bids, new RankedListCallback(this));
                    requestExecutor.executor.execute(new RequestExecutor.RequestTask(rankedListRequest));
                    // State 3 makes the ad showable, and canShowAd later drops it to 6 if the
                    // partner stops being ready.
                    adStore.setAdState(event.identifier, 3);
                }
                switch (ad.identifier.adType) {
                    case 1:
                        ((HeliumRewardedAd) ad.heliumAd).heliumRewardedAdListener.didCache(event.identifier.placementName, event.error);
                        break;
                    case 0:
                        ((HeliumInterstitialAd) ad.heliumAd).heliumInterstitialAdListener.didCache(event.identifier.placementName, event.error);
                        break;
                    case 2:
                        final HeliumBannerAd heliumBannerAd = (HeliumBannerAd) ad.heliumAd;
                        if (event.error != null) {
                            if (heliumBannerAd.getShouldSuppressListeners()) {
                                LogController.i(event.identifier.placementName + " Banner auto refresh failed onHeliumAdLoaded with error: " + event.error);
                            } else {
                                final HeliumBannerAdListener heliumBannerAdListener = heliumBannerAd.getHeliumBannerAdListener();
                                if (heliumBannerAdListener != null) {
                                    heliumBannerAdListener.didCache(event.identifier.placementName, event.error);
                                } else {
                                    LogController.e("The Helium SDK Banner is detached on onHeliumAdLoaded for did cache with " + event.error);
                                }
                            }
                            // A failed banner ends here, so no view is added and no second
                            // didCache is sent.
                            return;
                        }
                        if (event.view != null) {
                            // A View can have only one parent, so the partner view is first
                            // detached from any parent it still has.
                            ViewGroup parent = (ViewGroup) event.view.getParent();
                            if (parent != null) {
                                parent.removeView(event.view);
                            }
                            if (heliumBannerAd.getChildCount() >= 0) {
                                // Clears old content so the banner holds only the new partner
                                // view.
                                heliumBannerAd.removeAllViews();
                                // Get banner size
                                HeliumBannerAd.Size size = heliumBannerAd.getSize();
                                // Calculate density and set size accordingly
                                FrameLayout.LayoutParams lp;
                                // Sizes are in dp and become pixels through the display density,
                                // truncated to int. MEDIUM at density 1.5 gives 450 by 375 px, and
                                // the default 320 by 50 at density 2.625 gives 840 by 131 px.
                                double density = heliumBannerAd.getContext().getResources().getDisplayMetrics().density;
                                if (HeliumBannerAd.Size.LEADERBOARD == size) {
                                    lp = new FrameLayout.LayoutParams((int) (density * 728),
                                            (int) (density * 90));
                                } else if (HeliumBannerAd.Size.MEDIUM == size) {
                                    lp = new FrameLayout.LayoutParams((int) (density * 300),
                                            (int) (density * 250));
                                } else {
                                    // Any size other than LEADERBOARD and MEDIUM, null included,
                                    // gets 320 by 50.
                                    lp = new FrameLayout.LayoutParams((int) (density * 320),
                                            (int) (density * 50));
                                }
                                // Centres the view in the banner at this fixed size.
                                lp.gravity = Gravity.CENTER;
                                heliumBannerAd.addView(event.view, lp);
                            }
                            // The success callback comes only after the view is attached.
                            if (heliumBannerAd.getShouldSuppressListeners()) {
                                LogController.i(event.identifier.placementName + " Banner loaded");
                            } else {
                                final HeliumBannerAdListener heliumBannerAdListener = heliumBannerAd.getHeliumBannerAdListener();
                                if (heliumBannerAdListener != null) {
                                    heliumBannerAdListener.didCache(event.identifier.placementName, null);
                                } else {
                                    LogController.e("The Helium SDK Banner is detached on onHeliumAdLoaded for didCache.");
                                }
                            }
                        } else {
                            // Notify app that event did cache with no view.
                            if (heliumBannerAd.getShouldSuppressListeners()) {
                                // A successful load without a view is reported to the app as an
                                // error with code 7; the entry's state was already set to 3 above.
                                LogController.w(event.identifier.placementName + " Banner lost reference to partner banner");
                            } else {
                                final HeliumBannerAdListener heliumBannerAdListener = heliumBannerAd.getHeliumBannerAdListener();
                                if (heliumBannerAdListener != null) {
                                    heliumBannerAdListener.didCache(event.identifier.placementName, new HeliumAdError("Lost reference to partner banner", 7));
                                } else {
                                    LogController.e("The Helium SDK Banner is detached on onHeliumAdLoaded for didCache lost banner reference error.");
                                }
                            }
                        }
                        break;
                }
            } else {
                // Without an entry the event is only logged to the server and the identifier is
                // removed anyway; no listener is called.
                LogController.logErrorToServer("", "b", "load_ad", "", "", new HeliumAdError("onHeliumAdLoaded event failed", 11));
                adStore.removeAd(event.identifier);
            }
        }
    }

    /**
     * The counter of the event's type rises before the lock and before the entry lookup. Failed
     * shows and shows of unknown entries are counted too, and the next load of that type passes
     * the higher value to requestBids.
     */
    @Subscribe
    public void onHeliumAdShown(@NonNull AdShownEvent event) {
        // Count shows per ad type.
        switch (event.identifier.adType) {
            case 0:
                interstitialShowCount++;
                break;
            case 1:
                rewardedShowCount++;
                break;
            case 2:
                bannerShowCount++;
                break;
        }
        synchronized (adStore) {
            final Ad ad = adStore.getAd(event.identifier);
            if (ad != null) {
                // A failed show removes the entry. A successful one moves it to 5, so runLoadAd
                // rejects interstitial and rewarded loads until the entry is removed, as
                // onHeliumAdClosed does.
                if (event.error != null) {
                    LogController.logErrorToServer(ad.bids.getAuctionID(), "b", "show_ad", ad.bids.getPartnerID(), partnerController.getPartnerVersion(ad.bids.getPartnerID()), event.error);
                    adStore.removeAd(event.identifier);
                } else {
                    adStore.setAdState(event.identifier, 5);
                }
                // Each type's listener then gets didShow with the event's error, which is null on
                // success.
                switch (ad.identifier.adType) {
                    case 1:
                        ((HeliumRewardedAd) ad.heliumAd).heliumRewardedAdListener.didShow(event.identifier.placementName, event.error);
                        break;
                    case 0:
                        ((HeliumInterstitialAd) ad.heliumAd).heliumInterstitialAdListener.didShow(event.identifier.placementName, event.error);
                        break;
                    case 2:
                        final HeliumBannerAd heliumBannerAd = (HeliumBannerAd) ad.heliumAd;
                        if (heliumBannerAd.getShouldSuppressListeners()) {
                            LogController.i(event.identifier.placementName + " Banner didShow with error: " + event.error);
                        } else {
                            final HeliumBannerAdListener heliumBannerAdListener = heliumBannerAd.getHeliumBannerAdListener();
                            if (heliumBannerAdListener != null) {
                                heliumBannerAdListener.didShow(event.identifier.placementName, event.error);
                            } else {
                                LogController.e("The Helium SDK Banner is detached on onHeliumAdShown.");
                            }
                        }
                        // Only reset ad complete state for banners
                        if (ad.state == 5) {
                            // Going back to 0 takes the banner out of the busy states, so its next
                            // refresh load is accepted without a close event.
                            adStore.setAdState(event.identifier, 0);
                        }
                        break;
                }
            } else {
                LogController.e("Helium Ad failed to show, internal heliumError");
                LogController.logErrorToServer("", "b", "show_ad", "", "", new HeliumAdError("onHeliumAdShown event failed", 11));
            }
        }
    }

    /**
     * Applies the server's ranked list: the entry takes the new bids and is written back to the
     * registry whether or not there is an error.
     */
    @Subscribe
    public void onRankedListReady(@NonNull RankedListReadyEvent event) {
        synchronized (adStore) {
            final Ad ad = adStore.getAd(event.identifier);
            if (ad != null) {
                ad.bids = event.bids;
                adStore.adsByIdentifier.put(ad.identifier, ad);
                // Server auction failed
                if (event.error != null) {
                    // Errors with code 2 skip the server log but still reset the state and reach
                    // the app.
                    if (event.error.code != 2) {
                        LogController.logErrorToServer(ad.bids.getAuctionID(), "b", "load_bid", ad.bids.getPartnerID(), partnerController.getPartnerVersion(ad.bids.getPartnerID()), event.error);
                    }
                    // State 0 is not busy, so the app can load this placement again right after
                    // the failure callback.
                    adStore.setAdState(event.identifier, 0);
                    switch (ad.identifier.adType) {
                        case 1:
                            ((HeliumRewardedAd) ad.heliumAd).heliumRewardedAdListener.didCache(event.identifier.placementName, event.error);
                            break;
                        case 0:
                            ((HeliumInterstitialAd) ad.heliumAd).heliumInterstitialAdListener.didCache(event.identifier.placementName, event.error);
                            break;
                        case 2:
                            final HeliumBannerAd heliumBannerAd = (HeliumBannerAd) ad.heliumAd;
                            if (heliumBannerAd.getShouldSuppressListeners()) {
                                LogController.i("Banner auto refresh failed during onRankedListReady with error: " + event.error);
                            } else {
                                final HeliumBannerAdListener heliumBannerAdListener = heliumBannerAd.getHeliumBannerAdListener();
                                if (heliumBannerAdListener != null) {
                                    heliumBannerAdListener.didCache(event.identifier.placementName, event.error);
                                } else {
                                    LogController.e("The Helium SDK Banner is detached on onRankedListReady.");
                                }
                            }
                            break;
                    }
                } else {
                    // Server auction success
                    adStore.setAdState(event.identifier, 2);

                    // State 2 is set first, so the ad already counts as showable in runShowAd
                    // while bidManager loads the active bid. The bids are also kept in pendingBids
                    // under their own identifier.
                    final Bids bids = ad.bids;
                    bidManager.pendingBids.put(bids.adIdentifier, bids);
                    bidManager.loadActiveBid(bids);
                }
            } else {
                LogController.e("Helium Ad failed to load, internal Helium Error");
                LogController.logErrorToServer("", "b", "ranked_list_ready", "", "", new HeliumAdError("onRankedListReady event failed", 11));
            }
        }
    }

// ---------------------------------------------------------------------------------------------
// region Helpers
// ---------------------------------------------------------------------------------------------


    public static void sendCallbackRequest(@NonNull Handler handler, @NonNull RequestExecutor requestExecutor, @NonNull String url, @NonNull String requestType, @Nullable JSONObject body, int retryAmount) {
        // The response goes to a RetryingCallback holding the full retry budget. With retryAmount
        // 2 there are at most three attempts, each later one made one second after a failure.
        RequestJob requestJob = new RequestJob(new RetryingCallback(retryAmount, handler, requestExecutor, url, requestType, body), url, requestType, body);
        requestExecutor.executor.execute(new RequestExecutor.RequestTask(requestJob));
    }

// endregion
}
