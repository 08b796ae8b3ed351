/*
 * Passes the clicked ad's identifier and an optional error up to AdEvent; BasePartnerProxy reports
 * clicks from its load listener with a null error.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.AdIdentifier;

/**
 * Posted when a partner reports a click on an ad.
 */
public class HeliumAdClickedEvent extends AdEvent {

    public HeliumAdClickedEvent(@NonNull AdIdentifier adIdentifier, @Nullable HeliumAdError error) {
        super(adIdentifier, error);
    }
}
