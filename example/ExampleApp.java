/*
 * Runs the SDK end to end inside a Robolectric test against a local SdkServer. It points
 * NetworkRequest.baseUrl at that server, starts the SDK, and then takes each ad through load, a
 * wait for didCache, show and a wait for didClose. Every listener call is appended to the shared
 * calls list. waitFor polls that list while it pumps the main looper, so each step blocks until
 * the SDK's asynchronous callbacks have arrived. At the end it waits until the server has seen
 * both the rewarded callback and the click, prints every recorded server call and stops the
 * server.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.ad.HeliumBannerAd;
import com.chartboost.heliumsdk.ad.HeliumBannerAdListener;
import com.chartboost.heliumsdk.ad.HeliumInterstitialAd;
import com.chartboost.heliumsdk.ad.HeliumInterstitialAdListener;
import com.chartboost.heliumsdk.ad.HeliumRewardedAd;
import com.chartboost.heliumsdk.ad.HeliumRewardedAdListener;
import com.chartboost.heliumsdk.impl.NetworkRequest;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SdkServer;

/**
 * The example app: it starts the SDK against the stand-in server, then loads and shows an
 * interstitial, a rewarded ad and a banner, taps the banner, and loads a placement that no partner
 * serves. It prints each listener call and each call that reached the server.
 * Run it with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Entries are "<ad> <call>" strings, plus "started" from the start listener. The waits search
     * the list with contains, so each string must match exactly what print builds.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * Prints and keeps every call of the SDK's ad listeners.
     */
    private class PrintingListener implements HeliumInterstitialAdListener, HeliumRewardedAdListener, HeliumBannerAdListener {
        /**
         * A label such as "interstitial" that prefixes each recorded call. It lets one listener
         * class serve four ads while their waits stay apart.
         */
        private final String ad;

        PrintingListener(String ad) {
            this.ad = ad;
        }

        private void print(String call, String placementName, Object value) {
            // The recorded form, e.g. "banner didCache", is the exact string the matching waitFor
            // looks for.
            calls.add(ad + " " + call);
            System.out.println("[" + ad + "] " + call + " " + placementName + ": " + value);
        }

        public void didReceiveWinningBid(String placementName, HashMap<String, String> bidInfo) {
            print("didReceiveWinningBid", placementName, bidInfo);
        }

        public void didCache(String placementName, HeliumAdError error) {
            // A null error means success and is printed as "no error".
            print("didCache", placementName, error == null ? "no error" : error);
        }

        public void didShow(String placementName, HeliumAdError error) {
            print("didShow", placementName, error == null ? "no error" : error);
        }

        public void didClose(String placementName, HeliumAdError error) {
            print("didClose", placementName, error == null ? "no error" : error);
        }

        public void didReceiveReward(String placementName, String reward) {
            print("didReceiveReward", placementName, reward);
        }
    }

    @Test
    public void run() throws Exception {
        SdkServer server = new SdkServer();
        // This must be set before start, because the config request builds its URL from baseUrl.
        NetworkRequest.baseUrl = server.url();
        Context context = RuntimeEnvironment.getApplication();

        // The start listener is told only once. Adding "started" lets the next wait end whether or
        // not an error came.
        HeliumSdk.start(context, server.appId(), server.appSignature(), error -> {
            calls.add("started");
            System.out.println("[sdk] didInitialize: " + (error == null ? "started" : error.getMessage()));
        });
        // Loads go through HeliumSdk.instance, which start creates. Waiting here also lets the
        // config answer and partner setup be handled before the first load.
        waitFor(() -> calls.contains("started"));

        HeliumInterstitialAd interstitial = new HeliumInterstitialAd("interstitial_main", new PrintingListener("interstitial"));
        interstitial.load();
        waitFor(() -> calls.contains("interstitial didCache"));
        interstitial.show();
        waitFor(() -> calls.contains("interstitial didClose"));

        HeliumRewardedAd rewarded = new HeliumRewardedAd("rewarded_main", new PrintingListener("rewarded"));
        rewarded.setCustomData("player 42");
        rewarded.load();
        waitFor(() -> calls.contains("rewarded didCache"));
        rewarded.show();
        waitFor(() -> calls.contains("rewarded didClose"));

        HeliumBannerAd banner = new HeliumBannerAd(context, "banner_main", HeliumBannerAd.Size.STANDARD, new PrintingListener("banner"));
        banner.load();
        waitFor(() -> calls.contains("banner didCache"));
        System.out.println("[banner] tapped the partner's view, which the banner holds");
        // The banner's first child is the partner's view, which is present only after didCache.
        // The final wait expects a "click" call at the server after this tap.
        banner.getChildAt(0).performClick();
        banner.show();
        waitFor(() -> calls.contains("banner didClose"));

        // No partner serves this placement, so its didCache is expected to carry an error. The
        // wait ends on either outcome.
        HeliumInterstitialAd unserved = new HeliumInterstitialAd("no_partner", new PrintingListener("unserved"));
        unserved.load();
        waitFor(() -> calls.contains("unserved didCache"));

        // The rewarded callback and the click reach the server apart from the listener calls, so
        // the list is printed only once both have arrived.
        waitFor(() -> server.calls.stream().anyMatch(call -> call.path.equals("rewarded_callback"))
                && server.calls.stream().anyMatch(call -> call.path.equals("click")));
        // Gives any last requests time to land before the list is printed.
        Thread.sleep(500);
        System.out.println("Calls that reached the server:");
        for (SdkServer.Call call : server.calls) {
            System.out.println("  " + call);
        }
        server.stop();
    }

    /**
     * Runs the main thread's queue until the condition holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each wait gets 20 seconds of wall time. A stuck step fails the run with an
        // AssertionError instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The example timed out");
            }
            // Robolectric's main looper does not run by itself. Idling it for 50 ms runs the
            // posted listener calls and any delayed tasks due within that time, and the short
            // sleep lets background threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
