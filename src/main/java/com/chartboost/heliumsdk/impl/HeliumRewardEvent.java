/*
 * Extends AdEvent with a reward string and the bid whose shown ad earned it, so receivers reach
 * the bid's partner and price without a separate lookup; both are final and required.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.AdIdentifier;
import com.chartboost.heliumsdk.domain.Bid;

/**
 * Posted when a partner rewards the user for a rewarded ad.
 */
public class HeliumRewardEvent extends AdEvent {

    @NonNull
    public final String reward;
    @NonNull
    public final Bid bid;

    public HeliumRewardEvent(@NonNull AdIdentifier adIdentifier, @NonNull String reward, @NonNull Bid bid, @Nullable HeliumAdError error) {
        super(adIdentifier, error);
        this.reward = reward;
        this.bid = bid;
    }
}
