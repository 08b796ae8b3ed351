/*
 * Adds nothing to BasePartnerProxy: the constructor hands the context, partner config and listener
 * straight to it, so all of the proxy's behaviour comes from the base class.
 */
package com.chartboost.heliumsdk.proxies;

import android.content.Context;

import androidx.annotation.NonNull;

import com.chartboost.heliumsdk.impl.PartnerConfig;

/**
 * The proxy of the "chartboost" partner, whose setup the SDK start waits for.
 */
public class ChartboostProxy extends BasePartnerProxy {

    public ChartboostProxy(@NonNull Context context, @NonNull PartnerConfig partnerConfig,
                           @NonNull PartnerProxyListener listener) {
        super(context, partnerConfig, listener);
    }
}
