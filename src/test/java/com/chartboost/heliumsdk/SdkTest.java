/*
 * Base for the SDK tests under Robolectric. Before each test it starts a fresh server and points
 * NetworkRequest.baseUrl at it; after each test it drops the SDK, resets test mode and stops the
 * server. Tests call start(), then drive ads through the shared Listener, which records into told
 * and winningBids. They use waitFor to run the main looper until a condition holds.
 */
package com.chartboost.heliumsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.ad.HeliumBannerAdListener;
import com.chartboost.heliumsdk.ad.HeliumInterstitialAdListener;
import com.chartboost.heliumsdk.ad.HeliumRewardedAdListener;
import com.chartboost.heliumsdk.impl.NetworkRequest;
import com.chartboost.heliumsdk.proxies.BasePartnerProxy;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SdkServer;

/**
 * Runs each test against a new stand-in server and a new SDK; records what the SDK tells the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {

    protected SdkServer server;
    protected Context context;
    // What the SDK told the app, as "call placement error-code"
    protected final List<String> told = new CopyOnWriteArrayList<>();
    /**
     * Bid info of each winning bid, in the order the SDK reported it.
     */
    protected final List<HashMap<String, String>> winningBids = new CopyOnWriteArrayList<>();

    protected final Listener listener = new Listener();

    /**
     * One listener serves every ad format, so told keeps the calls for all placements in a single
     * order.
     */
    protected class Listener implements HeliumInterstitialAdListener, HeliumRewardedAdListener, HeliumBannerAdListener {
        public void didReceiveWinningBid(String placementName, HashMap<String, String> bidInfo) {
            winningBids.add(bidInfo);
        }

        public void didCache(String placementName, HeliumAdError error) {
            told.add("didCache " + placementName + " " + (error == null ? null : error.code));
        }

        public void didShow(String placementName, HeliumAdError error) {
            told.add("didShow " + placementName + " " + (error == null ? null : error.code));
        }

        public void didClose(String placementName, HeliumAdError error) {
            told.add("didClose " + placementName + " " + (error == null ? null : error.code));
        }

        public void didReceiveReward(String placementName, String reward) {
            told.add("didReceiveReward " + placementName + " " + reward);
        }
    }

    @Before
    public void startServer() throws Exception {
        server = new SdkServer();
        // baseUrl is static, so each test repoints it at its own server's port.
        NetworkRequest.baseUrl = server.url();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopAll() {
        forgetSdk();
        // Test mode is static and would otherwise carry over into the next test.
        HeliumSdk.setTestMode(0);
        server.stop();
    }

    /**
     * Drops the started SDK, as a new launch of the app would.
     */
    protected static void forgetSdk() {
        HeliumSdk sdk = HeliumSdk.instance;
        if (sdk != null) {
            // The bid timeout timer and the default EventBus outlive the SDK object. Both are cut
            // loose here, or an old timer or subscriber would act during the next test.
            // Preferences are left as they are, which the stored-config tests rely on.
            if (sdk.partnerController.timeoutTimer != null) {
                sdk.partnerController.timeoutTimer.cancel();
            }
            for (Object subscriber : new Object[]{sdk, sdk.adManager, sdk.bidManager, sdk.auctionManager}) {
                EventBus.getDefault().unregister(subscriber);
            }
            HeliumSdk.instance = null;
        }
    }

    /**
     * Starts the SDK and waits until the app is told; returns what it was told.
     */
    protected String start(String appSignature) {
        List<String> started = new CopyOnWriteArrayList<>();
        // start returns the start callback's error message, or "null" on success.
        HeliumSdk.start(context, server.appId(), appSignature, error -> started.add(String.valueOf(error == null ? null : error.getMessage())));
        waitFor(() -> !started.isEmpty());
        return started.get(0);
    }

    /**
     * Starts the SDK and waits until every partner is ready and the placement config applied.
     */
    protected void start() {
        start(server.appSignature());
        HeliumSdk sdk = HeliumSdk.instance;
        // Waits for two signs that the start has finished: placements applied (auctionBids filled)
        // and every partner proxy ready.
        waitFor(() -> !sdk.auctionManager.auctionBids.isEmpty()
                && sdk.partnerController.proxies.values().stream().allMatch(BasePartnerProxy::isReady));
    }

    protected void waitForTold(String call) {
        waitFor(() -> told.contains(call));
    }

    protected List<String> bodies(String path) {
        return server.calls.stream().filter(call -> call.path.equals(path)).map(call -> call.body).collect(Collectors.toList());
    }

    /**
     * Runs the main thread's queue, advancing its clock, until the condition holds. Without the main
     * thread, no partner answers.
     */
    protected static void waitFor(BooleanSupplier condition) {
        waitFor(condition, true);
    }

    protected static void waitFor(BooleanSupplier condition, boolean runMainThread) {
        // Allows fifteen seconds of real time at most, then the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            if (runMainThread) {
                // Each round moves the paused main looper's clock 50 ms and runs what falls due,
                // while about 10 ms of real time pass. Delays on the main thread therefore go by
                // roughly five times faster than real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            try {
                // The sleep lets background threads, such as network calls and the server, make
                // progress between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
