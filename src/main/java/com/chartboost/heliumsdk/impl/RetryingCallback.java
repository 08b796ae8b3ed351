/*
 * Retries a failed callback request a fixed number of times. Each error with retries left posts a
 * new attempt to the handler after one second, and that attempt queues a fresh request with a new
 * callback holding one fewer retry. Success and final failure are only logged.
 */
package com.chartboost.heliumsdk.impl;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.chartboost.heliumsdk.utils.LogController;

import org.json.JSONObject;

public class RetryingCallback implements NetworkRequest.ResponseListener {
    public final int retriesLeft;
    public final Handler handler;
    public final RequestExecutor requestExecutor;
    public final String url;
    public final String requestType;
    public final JSONObject body;

    public RetryingCallback(int retriesLeft, Handler handler, RequestExecutor requestExecutor, String url, String requestType, JSONObject body) {
        this.retriesLeft = retriesLeft;
        this.handler = handler;
        this.requestExecutor = requestExecutor;
        this.url = url;
        this.requestType = requestType;
        this.body = body;
    }

    @Override
    public void onSuccess(@NonNull NetworkRequest request, @NonNull JSONObject response) {
        LogController.d("Rewarded callback successful.");
    }

    @Override
    public void onError(@NonNull NetworkRequest request, @NonNull RequestError error) {
        // With retriesLeft 1, a failure schedules one more attempt whose callback holds 0, so that
        // attempt's failure ends the chain.
        if (retriesLeft > 0) {
            handler.postDelayed(
                    () -> retryCallback(handler, requestExecutor, url, requestType, body, retriesLeft),
                    1000L);
        } else {
            LogController.d("Rewarded callback failed.");
        }
    }

    public static void retryCallback(Handler handler, RequestExecutor requestExecutor, String url, String requestType, JSONObject body, int retriesLeft) {
        // Each attempt gets its own callback, because the fields are final and cannot count down
        // in place.
        RequestJob requestJob = new RequestJob(new RetryingCallback(retriesLeft - 1, handler, requestExecutor, url, requestType, body), url, requestType, body);
        requestExecutor.executor.execute(new RequestExecutor.RequestTask(requestJob));
    }
}
