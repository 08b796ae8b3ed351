/*
 * A TimerTask that, when it fires, reports its bid to the partner controller's proxy listener as
 * loaded with no view and a timeout error, the same call a partner's own failed load goes through.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.Bid;

import java.util.TimerTask;

/**
 * Fails a bid whose partner has not answered within PartnerController.bidTimeoutSeconds.
 */
public class BidTimeoutTask extends TimerTask {

    @NonNull
    public final PartnerController partnerController;
    @NonNull
    public final Bid bid;

    public BidTimeoutTask(@NonNull PartnerController partnerController, @NonNull Bid bid) {
        this.partnerController = partnerController;
        this.bid = bid;
    }

    @Override
    public void run() {
        // Code 6 differs from the code 7 that BasePartnerProxy gives a partner's own load failure.
        partnerController.proxyListener.onPartnerProxyLoadedAd(bid, null,
                new HeliumAdError("Partner " + bid.partnerName + " timed out loading the bid", 6));
    }
}
