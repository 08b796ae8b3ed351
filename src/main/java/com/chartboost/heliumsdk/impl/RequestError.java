/*
 * An immutable pair of a numeric kind and a readable message; RequestExecutor.RequestTask creates
 * one for each failed call, and LoadCallback logs only the message.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;

/**
 * Why a request failed. errorType: 1 no connection or an I/O failure, 2 an HTTP error status or an
 * answer that is not JSON, 3 no content (no bid).
 */
public class RequestError {

    public final int errorType;
    @NonNull
    public final String message;

    public RequestError(int errorType, @NonNull String message) {
        this.errorType = errorType;
        this.message = message;
    }
}
