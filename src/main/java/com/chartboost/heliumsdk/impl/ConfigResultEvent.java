/*
 * Holds one field, set once in the constructor, so every receiver on any thread reads the same
 * outcome of the config call.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.Nullable;

/**
 * Posted by ConfigStore when a config call has ended; see ConfigStore.notifyConfigResult.
 */
public class ConfigResultEvent {
    /**
     * Why the config call failed, or null after a success.
     */
    @Nullable
    public final Error error;

    public ConfigResultEvent(@Nullable Error error) {
        this.error = error;
    }
}
