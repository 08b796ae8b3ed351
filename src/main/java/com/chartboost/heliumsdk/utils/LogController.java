/*
 * Wraps android.util.Log under one tag and sends error reports. logErrorToServer builds a JSON
 * body from the auction, partner and error, then queues a POST to the server's error path on the
 * executor of HeliumSdk.instance. If that call fails, only a warning is logged.
 */
package com.chartboost.heliumsdk.utils;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.impl.NetworkRequest;
import com.chartboost.heliumsdk.impl.RequestError;
import com.chartboost.heliumsdk.impl.RequestExecutor;
import com.chartboost.heliumsdk.impl.RequestJob;

import org.json.JSONObject;

/**
 * The SDK's log, and its error reports to the server.
 */
public class LogController {

    /**
     * Every message goes out under this one tag, so filtering logcat by it shows all of the SDK's
     * output.
     */
    private static final String TAG = "HeliumSdk";

    public static void d(@NonNull String message) {
        Log.d(TAG, message);
    }

    public static void i(@NonNull String message) {
        Log.i(TAG, message);
    }

    public static void w(@NonNull String message) {
        Log.w(TAG, message);
    }

    public static void e(@NonNull String message) {
        Log.e(TAG, message);
    }

    /**
     * Sends an error to the server's error call, through the started SDK's executor.
     */
    public static void logErrorToServer(@NonNull String auctionId, @NonNull String type, @NonNull String event,
                                        @NonNull String partner, @Nullable String version, @NonNull HeliumAdError error) {
        JSONObject body = NetworkRequest.json("auction_id", auctionId, "type", type, "event", event,
                "partner", partner, "version", version, "message", error.message, "code", error.code);
        // A report is sent once: a success is ignored and a failure only logs a warning, with no
        // retry.
        RequestJob job = new RequestJob(new NetworkRequest.ResponseListener() {
            @Override
            public void onSuccess(@NonNull NetworkRequest request, @NonNull JSONObject response) {
            }

            @Override
            public void onError(@NonNull NetworkRequest request, @NonNull RequestError requestError) {
                w("Error report failed: " + requestError.message);
            }
        }, NetworkRequest.baseUrl + "error", "POST", body);
        // Needs a started SDK: with HeliumSdk.instance null, this line throws NullPointerException
        // in the caller.
        HeliumSdk.instance.requestExecutor.executor.execute(new RequestExecutor.RequestTask(job));
    }
}
