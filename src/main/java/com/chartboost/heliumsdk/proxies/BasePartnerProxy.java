/*
 * Base of a partner's proxy: it owns an AdNetwork named after the partner and forwards every
 * network callback to the PartnerProxyListener, wrapping a non-null error string in a
 * HeliumAdError with code 7. The methods map onto a bid's life: setUp starts the network,
 * updateBidderInfo refreshes the token that BidRequest sends, load fetches the bid's ad and show
 * displays it; nothing here checks that they come in that order.
 */
package com.chartboost.heliumsdk.proxies;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.AdIdentifier;
import com.chartboost.heliumsdk.domain.Bid;
import com.chartboost.heliumsdk.impl.PartnerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import standin.AdNetwork;

/**
 * Drives one partner's ad network for PartnerController, and turns its answers into calls of the
 * PartnerProxyListener.
 */
public abstract class BasePartnerProxy {

    @NonNull
    public final PartnerConfig partnerConfig;
    @NonNull
    public final PartnerProxyListener listener;
    // 1 setting up, 2 ready, 3 failed
    public int status = 1;
    @Nullable
    public String statusDetail;
    // The setup start time in ns until the setup ends, then its duration
    public long initLatency;
    @NonNull
    public final Set<Integer> supportedAdTypes = new HashSet<>(Arrays.asList(0, 1, 2));
    // What the partner adds to each bid request as a bidder
    @NonNull
    public final HashMap<String, String> bidderInfo = new HashMap<>();
    @NonNull
    protected final Context context;
    @NonNull
    protected final AdNetwork network;

    public BasePartnerProxy(@NonNull Context context, @NonNull PartnerConfig partnerConfig,
                            @NonNull PartnerProxyListener listener) {
        this.context = context;
        this.partnerConfig = partnerConfig;
        this.listener = listener;
        // One network instance per proxy, so all of this partner's calls go through the same
        // object keyed by the partner name.
        this.network = new AdNetwork(partnerConfig.partnerName);
        // Writing the version into the config here is what gives BidRequest the network's version
        // instead of the default.
        partnerConfig.version = AdNetwork.VERSION;
    }

    public boolean isReady() {
        // Nothing in this class moves status off its starting value, so this stays false until
        // another class sets it.
        return status == 2;
    }

    public void updateBidderInfo() {
        // Replaces the token on each call, so a bid request built afterwards carries the network's
        // current token.
        bidderInfo.put("token", network.getBidToken());
    }

    /**
     * The partner's placement for a placement of the app, or an empty string when it has none.
     */
    @NonNull
    public String extractPartnerPlacementName(@NonNull String placementName) {
        // A placement the partner has no entry for maps to an empty string instead of null, so
        // callers never get null.
        String partnerPlacement = partnerConfig.placements.get(placementName);
        return partnerPlacement == null ? "" : partnerPlacement;
    }

    public void setGDPR(int gdpr) {
        network.setPrivacy("gdpr", gdpr);
    }

    public void setUserConsent(boolean consent) {
        network.setPrivacy("consent", consent);
    }

    public void setCCPA(boolean ccpa) {
        network.setPrivacy("ccpa", ccpa);
    }

    public void setCOPPA(boolean coppa) {
        network.setPrivacy("coppa", coppa);
    }

    /**
     * Starts the partner's network with the partner's placements.
     */
    public void setUp() {
        ArrayList<String> placements = new ArrayList<>();
        // The names come from the map's own keys, so each lookup finds the partner's placement and
        // the list keeps one entry per app placement.
        for (String placementName : partnerConfig.placements.keySet()) {
            placements.add(extractPartnerPlacementName(placementName));
        }
        // Setup completes asynchronously: this method returns before the listener hears the
        // outcome, which arrives on whatever thread the network calls back on.
        network.start(context, placements, error -> listener.onPartnerProxySetupComplete(partnerConfig,
                error == null ? null : new HeliumAdError(error, 7)));
    }

    public void load(@NonNull Bid bid) {
        // A fresh listener per load captures this bid, so answers for loads running at the same
        // time reach their own bid.
        network.load(bid.partnerPlacementName, bid.adIdentifier.adType, new AdNetwork.AdListener() {
            @Override
            public void onLoaded(@Nullable View view, @Nullable String error) {
                // Success and failure share one callback; the view is passed on as the network
                // gave it, with or without an error.
                listener.onPartnerProxyLoadedAd(bid, view, error == null ? null : new HeliumAdError(error, 7));
            }

            @Override
            public void onClicked() {
                // Clicks arrive through the load listener, not the show one, and are forwarded
                // with no error.
                listener.onPartnerProxyClickedAd(bid.adIdentifier, null);
            }
        });
    }

    public boolean readyToShow(@NonNull Bid bid) {
        // Asks the network, not the proxy's status, whether the bid's partner placement has a
        // loaded ad.
        return network.isLoaded(bid.partnerPlacementName);
    }

    public void show(@NonNull Bid bid) {
        // The show listener forwards the show result, impression, reward and close, each tagged
        // with the bid's identifier.
        network.show(bid.partnerPlacementName, new AdNetwork.AdListener() {
            @Override
            public void onShown(@Nullable String error) {
                // A null network error maps to a null HeliumAdError, which signals a successful
                // show.
                listener.onPartnerProxyShowedAd(bid.adIdentifier, error == null ? null : new HeliumAdError(error, 7));
            }

            @Override
            public void onImpression() {
                // Impressions go out with no metrics, so receivers get null metrics from this base
                // class.
                listener.onPartnerProxyRecordedImpression(bid.adIdentifier, null, null);
            }

            @Override
            public void onRewarded() {
                // The partner's own name is passed as the rewarded partner, along with the bid
                // itself.
                listener.onPartnerProxyRewarded(bid.adIdentifier, partnerConfig.partnerName, bid, null);
            }

            @Override
            public void onClosed() {
                listener.onPartnerProxyClosedAd(bid.adIdentifier, null);
            }
        });
    }

    /**
     * Receives what the partners report; PartnerController implements it.
     */
    public interface PartnerProxyListener {

        void onPartnerProxySetupComplete(@NonNull PartnerConfig partnerConfig, @Nullable HeliumAdError error);

        void onPartnerProxyLoadedAd(@NonNull Bid bid, @Nullable View view, @Nullable HeliumAdError error);

        void onPartnerProxyShowedAd(@NonNull AdIdentifier adIdentifier, @Nullable HeliumAdError error);

        void onPartnerProxyClickedAd(@NonNull AdIdentifier adIdentifier, @Nullable HeliumAdError error);

        void onPartnerProxyClosedAd(@NonNull AdIdentifier adIdentifier, @Nullable HeliumAdError error);

        void onPartnerProxyRewarded(@NonNull AdIdentifier adIdentifier, @NonNull String rewardedPartner,
                                    @NonNull Bid bid, @Nullable HeliumAdError error);

        void onPartnerProxyRecordedImpression(@NonNull AdIdentifier adIdentifier, @Nullable JSONObject metrics,
                                              @Nullable HeliumAdError error);
    }
}
