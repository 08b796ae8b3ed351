/*
 * Base of every SDK request: subclasses build their URL from baseUrl plus a path and their body
 * with json, then pass both with the HTTP method and a listener to this constructor. The fields
 * are final, so RequestExecutor.RequestTask reads a request that cannot change after creation and
 * answers its listener through one of the two ResponseListener methods.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.utils.LogController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call to a server: RequestExecutor.RequestTask sends the body as JSON to the URL and answers the
 * listener.
 */
public abstract class NetworkRequest {

    /**
     * The SDK's server; every call but the rewarded callback goes to this URL plus its path. The
     * default is a placeholder: the app or its tests point it at a real server.
     */
    public static String baseUrl = "https://sdk-server.invalid/";

    @NonNull
    public final String url;
    @NonNull
    public final String method;
    @Nullable
    public final JSONObject body;
    @NonNull
    public final ResponseListener listener;

    public NetworkRequest(@NonNull String url, @NonNull String method, @Nullable JSONObject body,
                          @NonNull ResponseListener listener) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.listener = listener;
    }

    /**
     * Builds a JSON body from names and values; a null value leaves its name out.
     */
    @NonNull
    public static JSONObject json(Object... namesAndValues) {
        JSONObject json = new JSONObject();
        try {
            // Names sit at even indexes with their values right after, so json("a", 1, "b", null)
            // yields {"a":1}.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                json.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // A JSONException, for example from a NaN or infinite double value, stops the loop;
            // the pairs put so far remain and the partial object is still returned.
            LogController.e("Invalid request body: " + e.getMessage());
        }
        return json;
    }

    /**
     * Receives the outcome of a request, on the executor's thread.
     */
    public interface ResponseListener {

        /**
         * Called with the parsed object when the status was below 300 and not 204 and the answer
         * was a JSON object.
         */
        void onSuccess(@NonNull NetworkRequest request, @NonNull JSONObject response);

        void onError(@NonNull NetworkRequest request, @NonNull RequestError error);
    }
}
