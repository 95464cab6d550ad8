/*
 * Names one stored request by key and counts its send attempts; ordering and equality in sorted
 * sets use the key alone.
 */
package com.obmevio.android.cache;

import android.support.annotation.NonNull;

public class CacheEntry implements Comparable<CacheEntry>{
    private int retryCount;
    private final String key;

    public CacheEntry(String key) {
        this.key = key;
    }

    /**
     * Each call counts one attempt: calls one to five return true, and the sixth returns false.
     */
    boolean canRetry() {
        retryCount++;
        return retryCount <= 5;
    }

    int getRetryCount() {
        return retryCount;
    }

    String getKey() {
        return key;
    }

    @Override
    public int compareTo(@NonNull CacheEntry cacheEntry) {
        return key.compareTo(cacheEntry.key);
    }
}
