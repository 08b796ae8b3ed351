/*
 * Parses the config response into static settings that other classes read, such as shouldSortBids,
 * which BidRequester passes into each Bids it builds. parseConfig first resets the partner list
 * and error, then reads the scalar settings with defaults. If an app signature is present, it
 * decrypts the partner map and turns it into one PartnerConfig per partner. Its finally block
 * applies the scalar values whether parsing succeeded or not.
 */
package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.utils.CryptoUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SdkConfig holds the SDK configuration parsed from the config response, including the
 * partners available to the publisher.
 */
public class SdkConfig {

    public static int cacheTimeout = 20;
    public static int startTimeout = 20;
    public static int nonProgBatchTimeout = 20;
    public static int loggingLevel;
    public static Boolean shouldSortBids = true;
    public static Boolean shouldNotifyLoads = true;
    public static String country = "UNKNOWN";
    public static String internalTestId = null;
    public static String cachedConfigKey;
    /**
     * Null until parseConfig first runs; each call replaces it with a new list.
     */
    public static ArrayList<PartnerConfig> partnerConfigs;
    /**
     * Null after a clean parse; otherwise it holds the reason the partner list may be empty or
     * incomplete.
     */
    public static Error configError;

    /**
     * Parses the response of the config payload
     * @param response of config call
     */
    public static void parseConfig(String response) {
        // Resetting first means a failed parse leaves no partners from an earlier call.
        partnerConfigs = new ArrayList<>();
        configError = null;
        // Parsed values are applied at the end, with defaults for anything not read
        int parsedCacheTimeout = 20;
        int parsedStartTimeout = 20;
        int parsedNonProgBatchTimeout = 20;
        int parsedLoggingLevel = 0;
        boolean parsedShouldSortBids = true;
        boolean parsedShouldNotifyLoads = true;
        String parsedCountry = "UNKNOWN";
        String parsedInternalTestId = null;
        String decryptKey;
        try {
            JSONObject json = new JSONObject(response);
            // A missing key or a value that cannot be read as an int falls back to the default.
            parsedCacheTimeout = json.optInt("cache_timeout", 20);
            parsedStartTimeout = json.optInt("start_timeout", 20);
            parsedNonProgBatchTimeout = json.optInt("non_prog_batch_timeout", 20);
            parsedLoggingLevel = json.optInt("logging_level", 0);
            json.optBoolean("cache_mediated_placements", false);
            parsedShouldSortBids = json.optBoolean("should_sort_bids", true);
            parsedShouldNotifyLoads = json.optBoolean("should_notify_loads", true);
            parsedCountry = json.optString("country", "UNKNOWN");
            parsedInternalTestId = json.optString("internal_test_id", null);

            String iv = null;
            String decryptedPartnerMap = null;
            // Without a signature no partners are added, but the scalar values read above still
            // apply through finally.
            if(HeliumSdk.getAppSignature() == null){
                configError = new Error("App Signature missing");
            } else {
                String signature = HeliumSdk.getAppSignature();
                // A signature shorter than 32 characters throws here and is caught below as an
                // invalid response.
                decryptKey = signature.substring(0, 32);
                // getString throws when partners_hash or iv is absent, so no partners are added at
                // all.
                String encryptedConfig = json.getString("partners_hash");
                iv = json.getString("iv");
                decryptedPartnerMap = CryptoUtils.decrypt(decryptKey, encryptedConfig, iv);
                JSONObject partnerMap = new JSONObject(decryptedPartnerMap);
                JSONArray partnerNames = partnerMap.names();
                if (partnerNames != null) {
                    for (int i = 0; i < partnerNames.length(); i++) {
                        // Each partner name maps to an object of Helium placement name to partner
                        // placement name; for example, {"p":{"a":"b"}} yields PartnerConfig("p",
                        // {a=b}).
                        String partnerName = partnerNames.getString(i);

                        // Create a map for each partner placement per partner
                        JSONObject partnerPlacementMap = partnerMap.getJSONObject(partnerName);
                        JSONArray placementNames = partnerPlacementMap.names();
                        HashMap<String, String> partnerPlacements = new HashMap<>();
                        if (placementNames != null) {
                            for (int k = 0; k < placementNames.length(); k++) {
                                String placementName = placementNames.getString(k);
                                String partnerPlacement = partnerPlacementMap.getString(placementName);
                                partnerPlacements.put(placementName, partnerPlacement);
                            }
                        }
                        // Map out placements per partner
                        PartnerConfig config = new PartnerConfig(partnerName, partnerPlacements);
                        // If a later partner fails to parse, the partners already added stay in
                        // the list while configError is set.
                        partnerConfigs.add(config);
                    }
                }
            }
        } catch (Exception msgException) {
            // Values read before the exception are kept; a response that is not JSON at all leaves
            // every default in place.
            configError = new Error("Invalid Config Response");
        } finally {
            // This runs on both success and failure, so the static fields always reflect this call
            // and never an older parse.
            cacheTimeout = parsedCacheTimeout;
            startTimeout = parsedStartTimeout;
            nonProgBatchTimeout = parsedNonProgBatchTimeout;
            loggingLevel = parsedLoggingLevel;
            shouldSortBids = parsedShouldSortBids;
            shouldNotifyLoads = parsedShouldNotifyLoads;
            country = parsedCountry;
            internalTestId = parsedInternalTestId;
        }
    }
}
