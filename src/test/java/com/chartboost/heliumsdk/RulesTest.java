/*
 * Checks the error codes the app gets when the bid call has no partner, hits an unknown path or
 * finds no server. Also checks that a second load is refused, the partner placement and ad unit
 * lookups, and how many times a failing callback is sent.
 */
package com.chartboost.heliumsdk;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.chartboost.heliumsdk.ad.HeliumInterstitialAd;
import com.chartboost.heliumsdk.impl.AdManager;
import com.chartboost.heliumsdk.impl.NetworkRequest;
import com.chartboost.heliumsdk.impl.PartnerController;
import com.chartboost.heliumsdk.impl.RequestExecutor;

import java.util.List;

import org.junit.Test;

public class RulesTest extends SdkTest {

    @Test
    public void bidCallErrorsMapToErrorCodes() {
        start();
        HeliumInterstitialAd ad = new HeliumInterstitialAd("no_partner", listener);
        ad.load();
        waitForTold("didCache no_partner 2");
        // The static base URL now points at a path the server doesn't know, so it answers 404,
        // which reaches the app as code 5.
        NetworkRequest.baseUrl = server.url() + "missing/";
        ad.load();
        waitForTold("didCache no_partner 5");
        // With the server stopped, the call can't connect at all, and the app gets code 3.
        server.stop();
        ad.load();
        waitForTold("didCache no_partner 3");
    }

    @Test
    public void aLoadingOrLoadedPlacementRefusesASecondLoad() {
        start();
        HeliumInterstitialAd ad = new HeliumInterstitialAd("interstitial_main", listener);
        ad.load();
        ad.load();
        waitForTold("didCache interstitial_main null");
        // The second load, made while the first is still loading, is refused first with code 11;
        // the first load then caches.
        assertEquals(List.of("didCache interstitial_main 11", "didCache interstitial_main null"), told);
        ad.load();
        waitFor(() -> told.size() == 3);
        // A placement that is already loaded refuses a load as well.
        assertEquals("didCache interstitial_main 11", told.get(2));
    }

    @Test
    public void partnerLookups() {
        start();
        PartnerController partners = HeliumSdk.instance.partnerController;
        assertEquals("mtg-interstitial", partners.getPartnerPlacementName("mintegral", "interstitial_main"));
        assertEquals("unit-101", partners.getAdUnitId("mintegral", "interstitial_main"));
        assertEquals("", partners.getAdUnitId("chartboost", "interstitial_main"));
        assertEquals("", partners.getPartnerPlacementName("mintegral", "banner_main"));
        assertEquals("", partners.getPartnerPlacementName("unknown", "banner_main"));
        assertEquals("1.0.0", partners.getPartnerVersion("mintegral"));
    }

    @Test
    public void aFailingCallbackIsRetriedAsOftenAsAllowed() {
        // Max retries 2 means three calls in all.
        AdManager.sendCallbackRequest(new Handler(Looper.getMainLooper()), new RequestExecutor(),
                server.url() + "missing", "POST", null, 2);
        waitFor(() -> bodies("missing").size() == 3);
        // Running the main looper for one more real second shows that no fourth call comes.
        long later = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(3, bodies("missing").size());
    }
}
