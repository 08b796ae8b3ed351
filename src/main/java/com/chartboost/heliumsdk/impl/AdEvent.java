/*
 * An immutable pair of a placement's identifier and an outcome. The event carries no ad, so a
 * receiver uses the identifier to find the ad it concerns.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.AdIdentifier;

/**
 * An event about one placement's ad; a null error means success.
 */
public class AdEvent {

    @NonNull
    public final AdIdentifier identifier;
    @Nullable
    public final HeliumAdError error;

    public AdEvent(@NonNull AdIdentifier identifier, @Nullable HeliumAdError error) {
        this.identifier = identifier;
        this.error = error;
    }
}
