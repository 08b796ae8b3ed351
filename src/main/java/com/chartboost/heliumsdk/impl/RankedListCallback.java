/*
 * Only supplies the call name, so the log lines read as ranked list results while LoadCallback
 * does the logging.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;

/**
 * Answers the ranked list call of AdManager; the outcome is only logged.
 */
public class RankedListCallback extends LoadCallback {

    public RankedListCallback(@NonNull AdManager adManager) {
        super(adManager, "Ranked list");
    }
}
