/*
 * Loads, shows and clears each ad format from a ready SDK. The tests check what the shared
 * listener is told, which bid wins and what reaches the server's click, impression, reward,
 * ranked_list, error and rewarded callback paths. Some tests first change static settings or
 * partner status to force a case.
 */
package com.chartboost.heliumsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.chartboost.heliumsdk.ad.HeliumBannerAd;
import com.chartboost.heliumsdk.ad.HeliumInterstitialAd;
import com.chartboost.heliumsdk.ad.HeliumRewardedAd;
import com.chartboost.heliumsdk.impl.AdLoadedEvent;
import com.chartboost.heliumsdk.impl.PartnerController;
import com.chartboost.heliumsdk.impl.SdkConfig;
import com.chartboost.heliumsdk.proxies.BasePartnerProxy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;

import standin.SdkServer;

public class AdJobsTest extends SdkTest {

    @Before
    public void startSdk() {
        start();
    }

    @Test
    public void interstitialWinsWithTheLineItemThatItsAuctionPrecached() {
        // Longer than the wait below: the auction must end when its bids have answered
        SdkConfig.nonProgBatchTimeout = 60;
        HeliumInterstitialAd ad = new HeliumInterstitialAd("interstitial_main", listener);
        assertFalse(ad.readyToShow());
        ad.load();
        waitForTold("didCache interstitial_main null");
        // The bid info holds its values as strings, so the price compares as "3.0".
        assertEquals("mintegral", winningBids.get(0).get("partner-id"));
        assertEquals("3.0", winningBids.get(0).get("price"));
        assertTrue(HeliumSdk.instance.auctionManager.auctions.isEmpty());
        assertTrue(ad.readyToShow());
    }

    @Test
    public void rewardedTriesTheNextBidThenRewardsAndCallsBack() {
        HeliumRewardedAd ad = new HeliumRewardedAd("rewarded_main", listener);
        ad.setCustomData("player 42");
        ad.load();
        waitForTold("didCache rewarded_main null");
        assertEquals("chartboost", winningBids.get(0).get("partner-id"));
        // The ranked_list report is sent after caching. Its first body names a mediated bid that
        // was passed over because its ad was not preloaded, before chartboost won.
        waitFor(() -> !bodies("ranked_list").isEmpty());
        assertTrue(bodies("ranked_list").get(0).contains("mediated ad was not preloaded"));

        ad.show();
        waitForTold("didClose rewarded_main null");
        // The listener calls come in exactly this order: cache, show, reward (carrying the winning
        // partner's name), close.
        assertEquals(List.of("didCache rewarded_main null", "didShow rewarded_main null",
                "didReceiveReward rewarded_main chartboost", "didClose rewarded_main null"), told);
        waitFor(() -> server.calls.stream().anyMatch(call -> call.path.equals("rewarded_callback")));
        SdkServer.Call callback = server.calls.stream().filter(call -> call.path.equals("rewarded_callback")).findFirst().get();
        // The callback query holds a numeric ts and the custom data form-encoded, so the space in
        // "player 42" becomes "+".
        assertTrue(callback.query, callback.query.matches("ts=\\d+&data=player\\+42"));
        // The callback body carries the winning price as cpm (2.5) and chartboost as the network.
        assertTrue(callback.body, callback.body.contains("\"cpm\":\"2.5\",\"network\":\"chartboost\""));
        assertTrue(bodies("reward").get(0).contains(winningBids.get(0).get("auction-id")));
    }

    @Test
    public void bannerHoldsThePartnerViewAtItsSizeAndReportsATap() {
        HeliumBannerAd banner = new HeliumBannerAd(context, "banner_main", HeliumBannerAd.Size.MEDIUM, listener);
        banner.load();
        waitForTold("didCache banner_main null");
        View partnerView = banner.getChildAt(0);
        float density = context.getResources().getDisplayMetrics().density;
        // MEDIUM is 300 by 250 dp, and the layout params are in pixels: density times dp,
        // truncated. For example, density 1.5 gives 450 by 375.
        assertEquals((int) (density * 300), partnerView.getLayoutParams().width);
        assertEquals((int) (density * 250), partnerView.getLayoutParams().height);

        partnerView.performClick();
        waitFor(() -> !bodies("click").isEmpty());
        assertTrue(bodies("click").get(0).contains(winningBids.get(0).get("auction-id")));
    }

    @Test
    public void showCountsGoWithTheNextBidAndTestMode1SendsNoImpression() {
        // Test mode is static; SdkTest.stopAll sets it back to 0 after each test.
        HeliumSdk.setTestMode(1);
        HeliumInterstitialAd ad = new HeliumInterstitialAd("interstitial_main", listener);
        ad.load();
        waitForTold("didCache interstitial_main null");
        ad.show();
        waitForTold("didClose interstitial_main null");
        assertTrue(told.contains("didShow interstitial_main null"));
        assertFalse(ad.readyToShow());

        ad.load();
        waitFor(() -> bodies("bid").size() == 2);
        assertTrue(bodies("bid").get(1).contains("\"show_count\":1"));
        // With test mode 1, the app still gets didShow, but no impression reaches the server.
        assertTrue(bodies("impression").isEmpty());
    }

    @Test
    public void clearLoadedForgetsTheAd() {
        HeliumInterstitialAd ad = new HeliumInterstitialAd("interstitial_main", listener);
        ad.load();
        waitForTold("didCache interstitial_main null");
        ad.clearLoaded();
        waitFor(() -> HeliumSdk.instance.adRegistry.adsByIdentifier.isEmpty());
        assertFalse(ad.readyToShow());
    }

    @Test
    public void whenEveryBidFailsTheAppGetsNoFillAndTheServerTheError() {
        // With status 3 on every proxy, no bid loads. The app gets error code 0 and the server
        // gets a load_ad error report.
        for (BasePartnerProxy proxy : HeliumSdk.instance.partnerController.proxies.values()) {
            proxy.status = 3;
        }
        new HeliumInterstitialAd("interstitial_main", listener).load();
        waitForTold("didCache interstitial_main 0");
        waitFor(() -> bodies("error").stream().anyMatch(body -> body.contains("\"event\":\"load_ad\"") && body.contains("\"code\":0")));
    }

    /**
     * An EventBus subscriber that records each AdLoadedEvent's error as text, "null" for a
     * success. The list is thread-safe because events may be posted on a thread other than the
     * test's.
     */
    public static class LoadResults {
        final List<String> errors = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onLoaded(AdLoadedEvent event) {
            errors.add(String.valueOf(event.error));
        }
    }

    @Test
    public void aBidThatItsPartnerDoesNotAnswerInTimeFails() {
        PartnerController.bidTimeoutSeconds = 1;
        LoadResults results = new LoadResults();
        EventBus.getDefault().register(results);
        new HeliumBannerAd(context, "banner_main", null, listener).load();
        // The main looper is not run here, so the partner network never answers the load and only
        // the one-second timeout can end the bid.
        waitFor(() -> told.contains("didCache banner_main 0"), false);
        EventBus.getDefault().unregister(results);
        assertEquals(List.of("Partner chartboost timed out loading the bid (code 6)"), results.errors);
    }
}
