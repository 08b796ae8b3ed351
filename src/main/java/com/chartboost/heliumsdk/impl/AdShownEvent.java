package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.AdIdentifier;

/**
 * An event posted when a partner shows an ad
 */
public class AdShownEvent extends AdEvent {

    /**
     * Creates an instance of AdShownEvent
     *
     * @param adIdentifier the ad identifier
     * @param error the error associated with this event if any
     */
    public AdShownEvent(@NonNull AdIdentifier adIdentifier,
                        @Nullable HeliumAdError error) {
        // Adds nothing to AdEvent. The distinct type lets EventBus subscribers receive show
        // callbacks separately from other ad events.
        super(adIdentifier, error);
    }
}
