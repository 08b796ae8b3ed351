/*
 * Immutable values of one reward; replaceMacros swaps each macro in a template for the matching
 * value, URL-encoded when asked. The replacements run in a fixed order, each on the result of the
 * one before.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The values of a reward that fill the macros of the rewarded callback.
 */
public class RewardPayload {

    public final long timestamp;
    @Nullable
    public final String customData;
    public final double adRevenue;
    public final double cpmPrice;
    @NonNull
    public final String networkName;

    public RewardPayload(long timestamp, @Nullable String customData, double adRevenue, double cpmPrice,
                         @NonNull String networkName) {
        this.timestamp = timestamp;
        this.customData = customData;
        this.adRevenue = adRevenue;
        this.cpmPrice = cpmPrice;
        this.networkName = networkName;
    }

    /**
     * Replaces %%TIMESTAMP%%, %%CUSTOM_DATA%%, %%AD_REVENUE%%, %%CPM_PRICE%% and %%NETWORK_NAME%%
     * in the template, URL-encoding the values when asked to.
     */
    @NonNull
    public String replaceMacros(@NonNull String template, boolean urlEncode) {
        // Each replace swaps every occurrence; numbers go through String.valueOf, so a timestamp
        // of 12345 becomes "12345" and a price of 2 becomes "2.0".
        return template.replace("%%TIMESTAMP%%", value(String.valueOf(timestamp), urlEncode))
                .replace("%%CUSTOM_DATA%%", value(customData == null ? "" : customData, urlEncode))
                .replace("%%AD_REVENUE%%", value(String.valueOf(adRevenue), urlEncode))
                .replace("%%CPM_PRICE%%", value(String.valueOf(cpmPrice), urlEncode))
                .replace("%%NETWORK_NAME%%", value(networkName, urlEncode));
    }

    @NonNull
    private static String value(@NonNull String value, boolean urlEncode) {
        try {
            // URLEncoder uses form encoding: a space becomes + and & becomes %26, so the value a
            // b&c turns into a+b%26c.
            return urlEncode ? URLEncoder.encode(value, "UTF-8") : value;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch returns the raw
            // value and is not expected to run.
            return value;
        }
    }
}
