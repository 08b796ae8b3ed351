/*
 * Extends AdEvent with the partner's impression metrics; BasePartnerProxy.show reports impressions
 * with null metrics and a null error, so receivers must accept a null metrics object.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.AdIdentifier;

import org.json.JSONObject;

/**
 * Posted when a partner records an impression.
 */
public class HeliumImpressionEvent extends AdEvent {

    @Nullable
    public final JSONObject metrics;

    public HeliumImpressionEvent(@NonNull AdIdentifier adIdentifier, @Nullable JSONObject metrics, @Nullable HeliumAdError error) {
        super(adIdentifier, error);
        this.metrics = metrics;
    }
}
