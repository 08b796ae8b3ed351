/*
 * Per-partner settings: the name and placement map are fixed at construction, while version and
 * country start as defaults and are overwritten later.
 */
package com.chartboost.heliumsdk.impl;

import androidx.annotation.NonNull;

import java.util.HashMap;

/**
 * One partner of the config: its name and its placement for each of the app's placements. The
 * partner's proxy sets the version of its SDK; the SDK start sets the country of the config.
 */
public class PartnerConfig {

    @NonNull
    public final String partnerName;
    @NonNull
    public final HashMap<String, String> placements;
    /**
     * BasePartnerProxy's constructor overwrites this with its network's version, and BidRequest
     * sends it with each bidder.
     */
    @NonNull
    public String version = "unknown_version";
    @NonNull
    public String country = "UNKNOWN";

    public PartnerConfig(@NonNull String partnerName, @NonNull HashMap<String, String> placements) {
        this.partnerName = partnerName;
        this.placements = placements;
    }
}
