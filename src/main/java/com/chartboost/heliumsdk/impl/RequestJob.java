/*
 * Adds nothing to NetworkRequest: callers give the full URL, the method and an optional body
 * themselves instead of a path under baseUrl, so the request can go to any server.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * A request to any URL with any method; the config, placement and rewarded callback calls use it.
 */
public class RequestJob extends NetworkRequest {

    public RequestJob(@NonNull ResponseListener listener, @NonNull String url, @NonNull String method,
                      @Nullable JSONObject body) {
        super(url, method, body, listener);
    }
}
