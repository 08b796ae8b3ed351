package com.chartboost.heliumsdk.impl;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/**
 * The ConfigStore class keeps the stored config and reports config results to clients
 */
public class ConfigStore {

    //References to other instances and objects within the system that this class needs or the user
    //                      of the class may need
    @NonNull
    public final RequestExecutor taskRunner;
    /**
     * Opened from the HELIUM_CONFIG_IDENTIFIER file, which ConfigResponseListener writes to.
     */
    @NonNull
    public final SharedPreferences preferences;

    //Tracks whether the config has been delivered successfully, after which no more results are posted
    public final AtomicBoolean configDelivered = new AtomicBoolean(false);

    /**
     * Posts a config result event unless the config was already delivered successfully
     *
     * @param error if an error occurred on delivering config
     */
    public final void notifyConfigResult(@Nullable final Error error) {
        // An error posts an event but leaves the flag clear, so a later success can still post.
        // After the first success, further calls post nothing.
        if (!configDelivered.get()) {
            if (null == error) {
                configDelivered.set(true);
            }
            EventBus.getDefault().post(new ConfigResultEvent(error));
        }
    }

    /**
     * Creates an instance of ConfigStore that stores a config for use by clients
     *
     * @param context      used to open the config preferences
     * @param taskRunner   to execute config calls
     */
    public ConfigStore(@NonNull final Context context,
                       @NonNull RequestExecutor taskRunner) {
        this.taskRunner = taskRunner;

        // Shared Preference to retrieve previous Config
        preferences = context.getSharedPreferences("HELIUM_CONFIG_IDENTIFIER", Context.MODE_PRIVATE);
    }
}
