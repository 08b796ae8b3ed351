/*
 * POSTs to baseUrl plus "event" a JSON object of placement, ad type, ad id and state, all as
 * strings. The caller supplies the listener that handles the answer.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;

/**
 * Tells the server that a placement starts loading, with the ad's state before the load.
 */
public class AdEventRequest extends NetworkRequest {

    public AdEventRequest(@NonNull String placement, @NonNull String adType, @NonNull String adId,
                          @NonNull String state, @NonNull ResponseListener listener) {
        super(baseUrl + "event", "POST",
                json("placement", placement, "ad_type", adType, "ad_id", adId, "state", state), listener);
    }
}
