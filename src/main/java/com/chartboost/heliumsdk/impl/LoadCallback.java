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

    public LoadCallback(@NonNull AdManager adManager) {
        this.adManager = adManager;
    }

    @Override
    public void onSuccess(@NonNull NetworkRequest request, @NonNull JSONObject response) {
        LogController.d("Load event sent");
    }

    @Override
    public void onError(@NonNull NetworkRequest request, @NonNull RequestError error) {
        LogController.w("Load event failed: " + error.message);
    }
}
