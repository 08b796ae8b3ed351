/*
 * Carries the outcome of one partner ad load from PartnerController to BidManager, which treats a
 * non-null error as failure.
 */
package com.chartboost.heliumsdk.impl;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.AdIdentifier;

public class AdLoadedEvent extends AdEvent {

    /**
     * Null whenever PartnerController fails a load early or the partner already holds the ad.
     */
    @Nullable
    public final View view;

    public AdLoadedEvent(@NonNull AdIdentifier adIdentifier,
                         @Nullable View view,
                         @Nullable HeliumAdError error) {
        super(adIdentifier, error);
        this.view = view;
    }
}
