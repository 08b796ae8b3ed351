/*
 * Passes the closed ad's identifier and an optional error to AdEvent; it adds no fields, so
 * receivers tell it apart from other AdEvents by its class alone.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.AdIdentifier;

/**
 * Posted when a partner reports that an ad was closed.
 */
public class HeliumAdClosedEvent extends AdEvent {

    public HeliumAdClosedEvent(@NonNull AdIdentifier adIdentifier, @Nullable HeliumAdError error) {
        super(adIdentifier, error);
    }
}
