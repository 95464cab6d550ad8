package com.obmevio.android.api.response;

import com.google.gson.annotations.SerializedName;

/**
 * The cache part of CdnResponse: when, in seconds, the server last invalidated the role id map and
 * the purchase request cache. Missing keys leave 0.
 */
public class CacheEntity {
    @SerializedName("role_id_map")
    private long roleIdMap;
    @SerializedName("purchase")
    private long purchase;

    public long getPurchase() {
        return purchase;
    }

    public long getRoleIdMap() {
        return roleIdMap;
    }
}
