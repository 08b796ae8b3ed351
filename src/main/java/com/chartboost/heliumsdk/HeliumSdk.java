/*
 * Boots the SDK as a process-wide singleton. start stores the app credentials, builds the one
 * HeliumSdk that wires the shared parts together, and posts a "config" request. The answer comes
 * back as a ConfigResultEvent on the EventBus. onConfigResultEvent then falls back to the stored
 * config on failure, creates a proxy for each known partner, arms a setup timeout, runs every
 * partner's setup and requests the placement config. The start listener is told once, through
 * tell: either on a config failure or when the first PartnerSetupCompleteEvent arrives. The
 * privacy settings are static and are handed to the setup tasks only when the config answer is
 * handled, so later changes do not reach partners already set up.
 */
package com.chartboost.heliumsdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.impl.AdManager;
import com.chartboost.heliumsdk.impl.AdRegistry;
import com.chartboost.heliumsdk.impl.AuctionManager;
import com.chartboost.heliumsdk.impl.BidManager;
import com.chartboost.heliumsdk.impl.BidRequester;
import com.chartboost.heliumsdk.impl.ConfigResponseListener;
import com.chartboost.heliumsdk.impl.ConfigResultEvent;
import com.chartboost.heliumsdk.impl.ConfigStore;
import com.chartboost.heliumsdk.impl.NetworkRequest;
import com.chartboost.heliumsdk.impl.PartnerConfig;
import com.chartboost.heliumsdk.impl.PartnerController;
import com.chartboost.heliumsdk.impl.PartnerSetupCompleteEvent;
import com.chartboost.heliumsdk.impl.PlacementConfigListener;
import com.chartboost.heliumsdk.impl.RequestExecutor;
import com.chartboost.heliumsdk.impl.RequestJob;
import com.chartboost.heliumsdk.impl.SdkConfig;
import com.chartboost.heliumsdk.proxies.BasePartnerProxy;
import com.chartboost.heliumsdk.proxies.ChartboostProxy;
import com.chartboost.heliumsdk.proxies.MintegralProxy;
import com.chartboost.heliumsdk.utils.LogController;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Starts the SDK: it builds the SDK's parts once, fetches the config, sets the partners up and
 * fetches the placement config. The app calls start before it loads any ad.
 */
public class HeliumSdk {

    /**
     * Told once when the SDK has started, or why it could not.
     */
    public interface HeliumSdkListener {
        void didInitialize(@Nullable Error error);
    }

    // The partner whose setup the start waits for
    private static final String START_PARTNER = "chartboost";

    // The started SDK, or null before the first start
    @Nullable
    public static HeliumSdk instance;
    /**
     * These are static so the getters work without the instance. A later start overwrites them.
     */
    @Nullable
    private static String appId;
    @Nullable
    private static String appSignature;
    private static int testMode;
    /**
     * Stays -1 until setSubjectToGDPR is called, and is passed as is to each PartnerSetupTask.
     */
    private static int gdpr = -1;
    private static boolean userConsent;
    /**
     * Null means no CCPA choice was made. The boxed Boolean keeps that case apart from false.
     */
    @Nullable
    private static Boolean ccpa;
    private static boolean coppa;

    @NonNull
    public final Context context;
    /**
     * One executor shared by send and by the parts built below.
     */
    @NonNull
    public final RequestExecutor requestExecutor = new RequestExecutor();
    @NonNull
    public final AdRegistry adRegistry = new AdRegistry();
    /**
     * Shares adRegistry with BidRequester and AdManager, so all three see the same ads.
     */
    @NonNull
    public final PartnerController partnerController = new PartnerController(adRegistry);
    @NonNull
    public final ConfigStore configStore;
    @NonNull
    public final AuctionManager auctionManager;
    @NonNull
    public final BidManager bidManager;
    @NonNull
    public final BidRequester bidRequester;
    @NonNull
    public final AdManager adManager;
    /**
     * Cleared by tell before its one call, so a listener is never told twice.
     */
    @Nullable
    private HeliumSdkListener listener;

    /**
     * The parts are built in dependency order: auctionManager must exist before bidRequester and
     * adManager receive it. Registering on the EventBus last subscribes onConfigResultEvent and
     * onPartnerSetupComplete.
     */
    private HeliumSdk(@NonNull Context context) {
        this.context = context;
        configStore = new ConfigStore(context, requestExecutor);
        auctionManager = new AuctionManager(context, partnerController);
        bidManager = new BidManager(partnerController, requestExecutor);
        bidRequester = new BidRequester(partnerController, adRegistry, requestExecutor, auctionManager);
        adManager = new AdManager(bidManager, partnerController, bidRequester, requestExecutor, auctionManager, adRegistry);
        EventBus.getDefault().register(this);
    }

    /**
     * Starts the SDK for an app; the listener is told once when it has started. A later start sends
     * the config call again.
     */
    public static synchronized void start(@NonNull Context context, @NonNull String appId, @NonNull String appSignature,
                                          @Nullable HeliumSdkListener listener) {
        HeliumSdk.appId = appId;
        HeliumSdk.appSignature = appSignature;
        // Only the first start builds the instance and registers it. It keeps the application
        // context, so the contexts passed to later starts are ignored.
        if (instance == null) {
            instance = new HeliumSdk(context.getApplicationContext());
        }
        // Replaces any listener not yet told, so an earlier caller of start is then never told.
        instance.listener = listener;
        // Every start sends the config request again, even when the SDK has already started.
        instance.send("config", new ConfigResponseListener(instance.configStore));
    }

    @Nullable
    public static String getAppId() {
        return appId;
    }

    @Nullable
    public static String getAppSignature() {
        return appSignature;
    }

    public static int getTestMode() {
        return testMode;
    }

    /**
     * In test mode 1 no impression reaches the server.
     */
    public static void setTestMode(int mode) {
        // Only stored here; other code reads it through getTestMode.
        testMode = mode;
    }

    /**
     * The privacy settings go to each partner before its setup.
     */
    public static void setSubjectToGDPR(int subjectToGdpr) {
        gdpr = subjectToGdpr;
    }

    public static void setUserHasGivenConsent(boolean consent) {
        userConsent = consent;
    }

    public static void setCCPAConsent(@Nullable Boolean hasGivenConsent) {
        ccpa = hasGivenConsent;
    }

    public static void setSubjectToCoppa(boolean subjectToCoppa) {
        coppa = subjectToCoppa;
    }

    private void send(@NonNull String path, @NonNull NetworkRequest.ResponseListener responseListener) {
        // Every request posts only the app id as JSON. The URL is baseUrl with the path appended
        // directly.
        requestExecutor.executor.execute(new RequestExecutor.RequestTask(new RequestJob(responseListener,
                NetworkRequest.baseUrl + path, "POST", NetworkRequest.json("app_id", appId))));
    }

    /**
     * A config has arrived, or the call failed and the stored config stands in for it.
     */
    @Subscribe
    public void onConfigResultEvent(@NonNull ConfigResultEvent event) {
        // On a failed config call, the stored config is parsed into SdkConfig. If none is stored,
        // or parsing leaves configError set, the start ends with an error and no partner is set
        // up.
        if (event.error != null) {
            String stored = configStore.preferences.getString("HELIUM_CONFIG_IDENTIFIER", null);
            if (stored != null) {
                SdkConfig.parseConfig(stored);
            }
            if (stored == null || SdkConfig.configError != null) {
                // Prefers the parse error over the generic message.
                tell(SdkConfig.configError != null ? SdkConfig.configError
                        : new Error("No config: the config call failed and none is stored"));
                return;
            }
        }
        // PartnerController keeps these timeouts statically, so they apply to all later partner
        // setups and bid loads.
        PartnerController.initTimeoutSeconds = SdkConfig.startTimeout;
        PartnerController.bidTimeoutSeconds = SdkConfig.cacheTimeout;
        for (PartnerConfig partnerConfig : SdkConfig.partnerConfigs) {
            partnerConfig.country = SdkConfig.country;
            BasePartnerProxy proxy = createProxy(partnerConfig);
            if (proxy != null) {
                proxy.status = 1;
                // Keyed by partner name, so a partner listed twice replaces its earlier proxy.
                partnerController.proxies.put(partnerConfig.partnerName, proxy);
            }
        }
        // When the config has no START_PARTNER, an empty config under that name is used, so the
        // timeout still has a partner to report.
        BasePartnerProxy startPartner = partnerController.proxies.get(START_PARTNER);
        PartnerConfig startConfig = startPartner != null ? startPartner.partnerConfig
                : new PartnerConfig(START_PARTNER, new HashMap<>());
        // A daemon timer, so it does not keep the process alive. If it fires, it reports a failed
        // setup of START_PARTNER with code 6 through the proxy listener; tell ignores this if the
        // start was already told.
        partnerController.timeoutTimer = new Timer(true);
        partnerController.timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                partnerController.proxyListener.onPartnerProxySetupComplete(startConfig,
                        new HeliumAdError("Partner setup timed out", 6));
            }
        }, PartnerController.initTimeoutSeconds * 1000L);
        // Every proxy gets a setup task, not only START_PARTNER, with the privacy settings as they
        // stand now.
        for (BasePartnerProxy proxy : partnerController.proxies.values()) {
            new PartnerController.PartnerSetupTask(proxy, gdpr, userConsent, ccpa, coppa).execute();
        }
        // The placement config is requested right away, without waiting for the partner setups.
        send("placements", new PlacementConfigListener(auctionManager));
    }

    @Subscribe
    public void onPartnerSetupComplete(@NonNull PartnerSetupCompleteEvent event) {
        // Any partner's setup completion ends the start. The partner's error message is carried
        // over into a plain Error.
        tell(event.error == null ? null : new Error(event.error.getMessage()));
    }

    @Nullable
    private BasePartnerProxy createProxy(@NonNull PartnerConfig partnerConfig) {
        // Only two partner names have proxies. Any other partner is logged and gets neither a
        // proxy nor a setup.
        switch (partnerConfig.partnerName) {
            case START_PARTNER:
                return new ChartboostProxy(context, partnerConfig, partnerController.proxyListener);
            case "mintegral":
                return new MintegralProxy(context, partnerConfig, partnerController.proxyListener);
            default:
                LogController.w("No proxy for partner " + partnerConfig.partnerName);
                return null;
        }
    }

    /**
     * Being synchronized and clearing the listener before the call makes didInitialize happen only
     * once, even when a setup completion and the timeout race. Later calls find null and do
     * nothing.
     */
    private synchronized void tell(@Nullable Error error) {
        HeliumSdkListener started = listener;
        listener = null;
        if (started != null) {
            started.didInitialize(error);
        }
    }
}
