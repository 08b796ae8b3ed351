package com.chartboost.heliumsdk.impl;

import android.os.AsyncTask;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.AdIdentifier;
import com.chartboost.heliumsdk.domain.Bid;
import com.chartboost.heliumsdk.proxies.BasePartnerProxy;
import com.chartboost.heliumsdk.proxies.MintegralProxy;
import com.chartboost.heliumsdk.utils.LogController;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * PartnerController holds the partner proxies, tracks their setup and loads bids through them.
 */
public class PartnerController {
    // The hash table of active partner proxies keyed by their names
    @NonNull
    public final Map<String, BasePartnerProxy> proxies = new HashMap<>();
    // The ad store of this instance
    @NonNull
    public final AdRegistry adStore;
    /**
     * Partner setup timeout in seconds. It is static, so every PartnerController instance shares
     * it.
     */
    public static long initTimeoutSeconds;
    // The long value of the bid timeout seconds
    public static long bidTimeoutSeconds;
    public static final int zeroCode = 0;
    public Boolean sdkStarted = false;
    // Timer for the Chartboost partner setup timeout; cancelled when that setup completes
    @Nullable
    public Timer timeoutTimer;

    // Listener for partner proxy callbacks; forwards them as events
    public final BasePartnerProxy.PartnerProxyListener proxyListener = new BasePartnerProxy.PartnerProxyListener() {
        // Runs for each partner setup result. The reporting proxy is updated before the completion
        // scan, so that scan already counts this proxy as finished.
        @Override
        public void onPartnerProxySetupComplete(@NonNull final PartnerConfig partnerConfig, @Nullable final HeliumAdError error) {
            // If there is a proxy, update it's status and init time
            final BasePartnerProxy proxy = proxies.get(partnerConfig.partnerName);
            // A result for a partner with no proxy in the map skips the status update but still
            // runs the completion check and the logging below.
            if (null != proxy) {
                // initLatency holds the setup start time in ns; turn it into the elapsed time
                proxy.initLatency = System.nanoTime() - proxy.initLatency;
                // Integer division drops the sub-millisecond part. For example, 250,999,999 ns
                // logs as 250 ms.
                LogController.d(partnerConfig.partnerName + " sdk started in " + proxy.initLatency / 1000000L + " ms");

                if (null == error) {
                    // initialized
                    proxy.status = 2;
                } else {
                    // failed initialization
                    proxy.status = 3;
                    proxy.statusDetail = error.message;
                }
            }

            // Check if all the partners are initialized
            boolean isPartnerListComplete = true;

            // Only status 1 blocks completion. Failed setups (status 3) count as finished, so the
            // flag can be true even when partners failed.
            for (String key : proxies.keySet()) {
                BasePartnerProxy basePartnerProxy = proxies.get(key);
                // Status 1: still attempting initialization
                if ((basePartnerProxy != null) &&
                        (basePartnerProxy.status == 1)) {
                    isPartnerListComplete = false;
                    break;
                }
            }
            // Check if Chart boost partner is initialized
            if (partnerConfig.partnerName.equals("chartboost")) {
                // Only the Chartboost result posts PartnerSetupCompleteEvent. The flag tells
                // subscribers whether any proxy was still at status 1 when this result arrived.
                timeoutTimer.cancel();
                EventBus.getDefault().post(new PartnerSetupCompleteEvent(error, partnerConfig, isPartnerListComplete));
            }

            if (null == error) {
                LogController.d(partnerConfig.partnerName + " setup successful");
            } else {
                LogController.e("[Helium][" + partnerConfig.country + "] " + "Setup failed with reason: " + error.getMessage() + "Code: " + error.getCode());
                LogController.logErrorToServer("", "j0", "Helium-SDK-Start", partnerConfig.partnerName, partnerConfig.version, error);
            }
        }

        // The click, close, show, reward and impression callbacks follow one pattern. A null
        // identifier is logged to the server and no event is posted.
        @Override
        public void onPartnerProxyClickedAd(@NonNull final AdIdentifier adIdentifier, @Nullable final HeliumAdError error) {
            if(adIdentifier == null) {
                LogController.logErrorToServer("", "j0", "clicked_ad", "", "", new HeliumAdError("AdIdentifier reference lost", 11));
            }else {
                EventBus.getDefault().post(new HeliumAdClickedEvent(adIdentifier, error));
            }
        }

        @Override
        public void onPartnerProxyClosedAd(@NonNull final AdIdentifier adIdentifier, @Nullable final HeliumAdError error) {
            if(adIdentifier == null) {
                LogController.logErrorToServer("", "j0", "close_ad", "", "", new HeliumAdError("AdIdentifier reference lost", 11));
            }else {
                EventBus.getDefault().post(new HeliumAdClosedEvent(adIdentifier, error));
            }
        }

        @Override
        public void onPartnerProxyShowedAd(@NonNull final AdIdentifier adIdentifier, @Nullable final HeliumAdError error) {
            if(adIdentifier == null) {
                LogController.logErrorToServer("", "j0", "show_ad", "", "", new HeliumAdError("AdIdentifier reference lost", 11));
            }else {
                EventBus.getDefault().post(new AdShownEvent(adIdentifier, error));
            }
        }

        // loadBid also calls this directly on its early exits, before any timeout task is
        // scheduled. A cancelled java.util.Timer rejects later schedule calls, so the same
        // bid.timeOut cannot be scheduled again.
        @Override
        public void onPartnerProxyLoadedAd(@NonNull Bid bid, @Nullable View view, @Nullable HeliumAdError error) {
            // The end time is stamped for failures too, so the end minus loadTimePartnerStart also
            // covers failed attempts.
            bid.error = error;
            bid.loadTimePartnerEnd = System.currentTimeMillis();

            if (bid.isPreCachingBid) {
                // Post an event that the precaching call is done.
                EventBus.getDefault().post(new PrecacheLoadedEvent(bid, error, view));
            } else {
                // The load call is done; stop the bid's timeout timer.
                bid.timeOut.cancel();
                bid.timeOut.purge();

                // Only non-precaching loads reach BidManager through AdLoadedEvent. Precache
                // results go to PrecacheLoadedEvent subscribers instead.
                EventBus.getDefault().post(new AdLoadedEvent(bid.adIdentifier, view, error));
            }
        }

        @Override
        public void onPartnerProxyRewarded(@NonNull final AdIdentifier adIdentifier, @NonNull final String rewardedPartner, @NonNull final Bid bid, @Nullable final HeliumAdError error) {
            if(adIdentifier == null) {
                LogController.logErrorToServer("", "j0", "reward_ad", "", "", new HeliumAdError("AdIdentifier reference lost", 11));
            }else {
                EventBus.getDefault().post(new HeliumRewardEvent(adIdentifier, rewardedPartner, bid, error));
            }
        }

        @Override
        public void onPartnerProxyRecordedImpression(@NonNull final AdIdentifier adIdentifier, @Nullable final JSONObject metrics, @Nullable final HeliumAdError error) {
            if(adIdentifier == null) {
                LogController.logErrorToServer("", "j0", "did_recorded_ad", "", "", new HeliumAdError("AdIdentifier reference lost", 11));
            }else {
                EventBus.getDefault().post(new HeliumImpressionEvent(adIdentifier, metrics, error));
            }
        }
    };

    public PartnerController(@NonNull AdRegistry adStore) {
        this.adStore = adStore;
    }

    // ----------------------------------------------------
    // Load bid
    // ----------------------------------------------------

    /**
     * Loads an ad ("bid") with the partner proxy
     *
     * @param bid The ad that represents this bid; includes the ad object if the ad
     *            has been pre-cached.
     */
    public void loadBid(@NonNull final Bid bid) {
        // Send a load call with the relevant partner proxy
        BasePartnerProxy basePartnerProxy = proxies.get(bid.partnerName);
        // The start time is stamped before the checks below, so early failures still carry both a
        // start and an end time.
        bid.loadTimePartnerStart = System.currentTimeMillis();

        if (basePartnerProxy == null) {
            // If the proxy is null, call the fail method on the listener
            proxyListener.onPartnerProxyLoadedAd(bid, null, new HeliumAdError("PartnerController failure, partner proxy is null", 11));
            return;
        }

        // Check if the Ad format of the response matches the ad formats that the partner supports
        if (!basePartnerProxy.supportedAdTypes.contains(bid.adIdentifier.adType)) {
            proxyListener.onPartnerProxyLoadedAd(bid, null, new HeliumAdError("PartnerController failure, wrong ad type", 13));
            return;
        }

        // Validate the proxy is ready.
        if (!basePartnerProxy.isReady()) {
            proxyListener.onPartnerProxyLoadedAd(bid, null, new HeliumAdError("PartnerController failure, partner proxy is not ready", 7));
            return;
        }
        // If the partner already has the ad ready, report it as loaded (not for ad format 2).
        if (basePartnerProxy.readyToShow(bid) && bid.adIdentifier.adType != 2) {
            proxyListener.onPartnerProxyLoadedAd(bid, null, null);
            return;
        }

        // A mediated bid must have been preloaded, except for ad format 2.
        if (bid.isMediation() && (!bid.isPreCachingBid && bid.adIdentifier.adType != 2)) {
            proxyListener.onPartnerProxyLoadedAd(bid, null, new HeliumAdError("PartnerController failure, mediated ad was not preloaded", 7));
            return;
        }

        // Set the timeout time for this bid
        if (!bid.isPreCachingBid) {
            // For example, a bidTimeoutSeconds of 5 gives a 5000 ms delay. Precaching bids get no
            // timeout, so their result arrives only through the proxy callback.
            bid.timeOut.schedule(
                    new BidTimeoutTask(this, bid),
                    bidTimeoutSeconds * 1000L //convert to ms
            );
        }

        // Notify the proxy of a load attempt.
        basePartnerProxy.load(bid);
    }


    // ----------------------------------------------------
    // Partner lookups
    // ----------------------------------------------------

    @Nullable
    public String getAdUnitId(@NonNull final String partnerName, @NonNull String placementName) {
        BasePartnerProxy basePartnerProxy = proxies.get(partnerName);
        // Only a MintegralProxy yields an ad unit id. Any other proxy, or no proxy, gives an empty
        // string rather than null.
        return (basePartnerProxy instanceof MintegralProxy) ? ((MintegralProxy) basePartnerProxy).extractPartnerAdUnitId(placementName) : "";
    }

    @Nullable
    public String getPartnerPlacementName(@NonNull final String partner, @NonNull String placementName) {
        BasePartnerProxy basePartnerProxy = proxies.get(partner);
        // A missing proxy gives an empty string rather than null.
        return (null != basePartnerProxy) ? basePartnerProxy.extractPartnerPlacementName(placementName) : "";
    }

    public String getPartnerVersion(String partnerName) {
        // Matches on the name inside partnerConfig, not on the map key, and skips proxies whose
        // isReady is false. Such partners report unknown_version.
        for (String key : proxies.keySet()) {
            BasePartnerProxy basePartnerProxy = proxies.get(key);
            if ((basePartnerProxy != null) && basePartnerProxy.isReady() && basePartnerProxy.partnerConfig.partnerName.equals(partnerName))
                return basePartnerProxy.partnerConfig.version;
        }
        return "unknown_version";
    }

    /**
     * Runs one partner's setup off the main thread. The privacy settings are applied before setUp,
     * so they are in place when the partner starts.
     */
    public static class PartnerSetupTask extends AsyncTask<Void, Void, Void> {

        public final BasePartnerProxy proxy;
        public final int         gdpr;
        public final boolean       consent;
        public final boolean       coppa;
        @Nullable
        public final Boolean  ccpa;

        public PartnerSetupTask(BasePartnerProxy proxy, int gdpr, boolean consent, @Nullable Boolean ccpa, boolean coppa) {
            this.proxy   = proxy;
            this.gdpr    = gdpr;
            this.consent = consent;
            this.ccpa    = ccpa;
            this.coppa   = coppa;
        }

        @Override
        public Void doInBackground(Void... voids) {
            // A proxy that is already ready is skipped, so running the task again neither restarts
            // setup nor resets its latency start.
            if (null != proxy && !proxy.isReady()) {
                // serialize init latency start in ns
                proxy.initLatency = System.nanoTime();

                // set GDPR, CCPA, COPPA and consent status
                proxy.setGDPR(gdpr);
                proxy.setUserConsent(consent);
                // A null ccpa leaves the proxy's CCPA setting untouched. gdpr, consent and coppa
                // are always passed.
                if (null != ccpa) {
                    proxy.setCCPA(ccpa);
                }
                proxy.setCOPPA(coppa);

                proxy.setUp();
            }
            return null;
        }
    }
}
