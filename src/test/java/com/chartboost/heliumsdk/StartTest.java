/*
 * Covers starting the SDK: decrypting and storing the config, applying placements, and falling
 * back on stored configs when the server is down. It also covers refusing a bad signature or
 * response, the placements lock on a failed placements call, and when ConfigStore posts its
 * result.
 */
package com.chartboost.heliumsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.chartboost.heliumsdk.impl.AuctionManager;
import com.chartboost.heliumsdk.impl.ConfigResultEvent;
import com.chartboost.heliumsdk.impl.ConfigStore;
import com.chartboost.heliumsdk.impl.PartnerController;
import com.chartboost.heliumsdk.impl.PlacementConfigListener;
import com.chartboost.heliumsdk.impl.RequestError;
import com.chartboost.heliumsdk.impl.RequestExecutor;
import com.chartboost.heliumsdk.impl.SdkConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

public class StartTest extends SdkTest {

    @Test
    public void startDecryptsTheConfigSetsPartnersUpAndAppliesPlacements() {
        start();
        HeliumSdk sdk = HeliumSdk.instance;
        // This name comes from the partner map, which the server sends encrypted, so it shows the
        // decryption worked.
        assertEquals("cb-interstitial", sdk.partnerController.getPartnerPlacementName("chartboost", "interstitial_main"));
        assertEquals(5, PartnerController.bidTimeoutSeconds);
        // The stored config keeps partners_hash, the partner map still encrypted.
        assertTrue(sdk.configStore.preferences.getString("HELIUM_CONFIG_IDENTIFIER", "").contains("partners_hash"));
        assertEquals(2, sdk.auctionManager.auctionBids.size());
        assertEquals("mtg-interstitial", sdk.auctionManager.auctionBids.get(0).partnerPlacementName);
        assertTrue(sdk.auctionManager.preferences.contains("HELIUM_PLACEMENTS_IDENTIFIER"));
    }

    @Test
    public void withTheServerDownTheStoredConfigsStandIn() {
        start();
        forgetSdk();
        server.stop();
        // With the server stopped, the second start runs only on the configs the first start left
        // in preferences.
        start();
        assertEquals(2, HeliumSdk.instance.partnerController.proxies.size());
        assertEquals(2, HeliumSdk.instance.auctionManager.auctionBids.size());

        forgetSdk();
        context.getSharedPreferences("HELIUM_CONFIG_IDENTIFIER", 0).edit().clear().commit();
        // configError is static, so it is cleared to keep the earlier start's outcome from showing
        // through in this one.
        SdkConfig.configError = null;
        assertEquals("No config: the config call failed and none is stored", start(server.appSignature()));
    }

    @Test
    public void aFailedPlacementsCallAppliesTheStoredOneUnderTheLock() throws InterruptedException {
        start();
        AuctionManager auctions = HeliumSdk.instance.auctionManager;
        auctions.auctionBids.clear();
        // The failed placements call runs on its own thread while the test holds auctions.lock, so
        // the call must wait. Half a second later nothing is applied; once the lock is released,
        // it applies the two stored placements.
        Thread failedCall = new Thread(() -> new PlacementConfigListener(auctions).onError(null, new RequestError(1, "down")));
        synchronized (auctions.lock) {
            failedCall.start();
            failedCall.join(500);
            assertTrue(auctions.auctionBids.isEmpty());
        }
        failedCall.join();
        assertEquals(2, auctions.auctionBids.size());
    }

    @Test
    public void aConfigWithoutAFullSignatureOrNotJsonIsRefused() {
        SdkConfig.country = "";
        // With no signature the start fails, and country, emptied beforehand, reads US afterwards.
        assertEquals("App Signature missing", start(null));
        assertEquals("US", SdkConfig.country);
        forgetSdk();
        // The server encrypts with the first 32 characters of its own signature, so a 5-character
        // signature can't decrypt the partner map.
        assertEquals("Invalid Config Response", start("short"));
        SdkConfig.parseConfig("not json");
        assertEquals("Invalid Config Response", SdkConfig.configError.getMessage());
        assertEquals(20, SdkConfig.cacheTimeout);
    }

    public static class ConfigResults {
        int count;

        @Subscribe
        public void onConfigResult(ConfigResultEvent event) {
            count++;
        }
    }

    @Test
    public void configStorePostsAfterErrorsButNotAfterASuccess() {
        ConfigStore store = new ConfigStore(context, new RequestExecutor());
        ConfigResults results = new ConfigResults();
        EventBus.getDefault().register(results);
        // Each error posts a ConfigResultEvent, the first success posts one and sets
        // configDelivered, and the second success posts nothing: 2 + 1 = 3.
        store.notifyConfigResult(new Error("down"));
        store.notifyConfigResult(new Error("down"));
        assertFalse(store.configDelivered.get());
        store.notifyConfigResult(null);
        store.notifyConfigResult(null);
        EventBus.getDefault().unregister(results);
        assertEquals(3, results.count);
    }
}
