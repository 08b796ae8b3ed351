/*
 * Extends AdEvent with the view the partner handed back for the loaded ad; the view is final and
 * may be null, so receivers that place a view must check it first.
 */
package com.chartboost.heliumsdk.impl;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.AdIdentifier;

/**
 * Posted by BidManager when a placement's load has finished, with the partner's view for banners.
 */
public class HeliumAdLoadedEvent extends AdEvent {

    @Nullable
    public final View view;

    public HeliumAdLoadedEvent(@NonNull AdIdentifier adIdentifier, @Nullable View view, @Nullable HeliumAdError error) {
        super(adIdentifier, error);
        this.view = view;
    }
}
