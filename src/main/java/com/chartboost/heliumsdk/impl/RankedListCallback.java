package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;

import com.chartboost.heliumsdk.utils.LogController;

import org.json.JSONObject;

/**
 * Answers the ranked list call of AdManager; the outcome is only logged.
 */
public class RankedListCallback implements NetworkRequest.ResponseListener {

    @NonNull
    public final AdManager adManager;

    public RankedListCallback(@NonNull AdManager adManager) {
        this.adManager = adManager;
    }

    @Override
    public void onSuccess(@NonNull NetworkRequest request, @NonNull JSONObject response) {
        LogController.d("Ranked list sent");
    }

    @Override
    public void onError(@NonNull NetworkRequest request, @NonNull RequestError error) {
        LogController.w("Ranked list failed: " + error.message);
    }
}
