/*
 * Gson target for the version config that CdnService fetches: a cache entity, an environment
 * string, a log flag and a list of integers under menu. Every field is read through a getter, and
 * env is the only one that also has a setter.
 */
package com.obmevio.android.api.response;

import android.support.annotation.VisibleForTesting;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CdnResponse {
    @SerializedName("cache")
    private CacheEntity cache;
    @SerializedName("env")
    private String env;
    @SerializedName("log")
    private boolean log;
    @SerializedName("menu")
    private List<Integer> menu;

    public CacheEntity getCache() {
        return cache;
    }

    public String getEnv() {
        return env;
    }

    public List<Integer> getMenu() {
        return menu;
    }

    public boolean isLog() {
        return log;
    }

    @VisibleForTesting
    public void setEnv(final String env) {
        this.env = env;
    }
}
