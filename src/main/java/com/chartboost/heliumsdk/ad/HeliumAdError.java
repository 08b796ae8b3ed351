/*
 * Carries a message and a numeric code. toString joins them, e.g. "Partner setup timed out (code
 * 6)", which is the form the example prints.
 */
package com.chartboost.heliumsdk.ad;

import androidx.annotation.NonNull;

/**
 * What went wrong with an ad, as the app's listeners receive it.
 */
public class HeliumAdError {

    @NonNull
    public final String message;
    public final int code;

    public HeliumAdError(@NonNull String message, int code) {
        this.message = message;
        this.code = code;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    @Override
    public String toString() {
        return message + " (code " + code + ")";
    }
}
