/*
 * Logs the end of a fire-and-forget call: success at debug level, failure at warning level with
 * the RequestError message, both prefixed by the call name. Subclasses such as RankedListCallback
 * reuse the logging under their own name.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;

import com.chartboost.heliumsdk.utils.LogController;

import org.json.JSONObject;

/**
 * Answers the load event call of AdManager; the outcome is only logged.
 */
public class LoadCallback implements NetworkRequest.ResponseListener {

    @NonNull
    public final AdManager adManager;
    // The call that this answers, as the log names it
    @NonNull
    private final String call;

    public LoadCallback(@NonNull AdManager adManager) {
        this(adManager, "Load event");
    }

    /**
     * Protected so that only subclasses pick another call name; the public constructor always uses
     * the load event name.
     */
    protected LoadCallback(@NonNull AdManager adManager, @NonNull String call) {
        this.adManager = adManager;
        this.call = call;
    }

    @Override
    public void onSuccess(@NonNull NetworkRequest request, @NonNull JSONObject response) {
        LogController.d(call + " sent");
    }

    @Override
    public void onError(@NonNull NetworkRequest request, @NonNull RequestError error) {
        LogController.w(call + " failed: " + error.message);
    }
}
