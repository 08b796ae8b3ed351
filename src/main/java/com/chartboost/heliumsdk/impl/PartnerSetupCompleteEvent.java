/*
 * Carries a partner's setup outcome: its config, an error when the setup failed or null otherwise,
 * and a flag that lets a receiver finish the SDK start once no partner is still pending.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.ad.HeliumAdError;

/**
 * Posted when the setup of the partner that the SDK start waits for has ended.
 */
public class PartnerSetupCompleteEvent {

    @Nullable
    public final HeliumAdError error;
    @NonNull
    public final PartnerConfig partnerConfig;
    // Whether no other partner was still setting up
    public final boolean isPartnerListComplete;

    public PartnerSetupCompleteEvent(@Nullable HeliumAdError error, @NonNull PartnerConfig partnerConfig,
                                     boolean isPartnerListComplete) {
        this.error = error;
        this.partnerConfig = partnerConfig;
        this.isPartnerListComplete = isPartnerListComplete;
    }
}
