/*
 * Splits the name that BasePartnerProxy extracts at the comma: the part before it is the partner
 * placement and the part after it is the ad unit id.
 */
package com.chartboost.heliumsdk.proxies;

import android.content.Context;

import androidx.annotation.NonNull;

import com.chartboost.heliumsdk.impl.PartnerConfig;

/**
 * The proxy of the "mintegral" partner, whose placements read "placementId,adUnitId".
 */
public class MintegralProxy extends BasePartnerProxy {

    public MintegralProxy(@NonNull Context context, @NonNull PartnerConfig partnerConfig,
                          @NonNull PartnerProxyListener listener) {
        super(context, partnerConfig, listener);
    }

    /**
     * The placement id, before the comma.
     */
    @NonNull
    @Override
    public String extractPartnerPlacementName(@NonNull String placementName) {
        // The -1 limit keeps empty fields, and split always returns at least one element, so a
        // name with no comma comes back whole: "p1" gives "p1".
        return super.extractPartnerPlacementName(placementName).split(",", -1)[0];
    }

    /**
     * The ad unit id, after the comma, or an empty string when there is none.
     */
    @NonNull
    public String extractPartnerAdUnitId(@NonNull String placementName) {
        String[] ids = super.extractPartnerPlacementName(placementName).split(",", -1);
        // "p1,u2" gives "u2", "p1" gives a single field and so "", and "p1,u2,x" still gives "u2",
        // with the rest dropped.
        return ids.length > 1 ? ids[1] : "";
    }
}
