/*
 * Immutable; body is a macro template of the kind RewardPayload.replaceMacros fills, and every
 * field is set once in the constructor so each send reads the same values.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;

/**
 * The rewarded callback that a bid answer asks for: where and how to send it, its body template and
 * how often to retry it.
 */
public class RewardedCallbackData {

    @NonNull
    public final String url;
    @NonNull
    public final String method;
    @NonNull
    public final String body;
    public final int maxRetries;

    public RewardedCallbackData(@NonNull String url, @NonNull String method, @NonNull String body, int maxRetries) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.maxRetries = maxRetries;
    }
}
