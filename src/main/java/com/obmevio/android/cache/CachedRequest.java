/*
 * Holds a request's URL and body text so Gson can write and read it as JSON under the names url
 * and body; instances are made only through Builder.
 */
package com.obmevio.android.cache;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

class CachedRequest implements Serializable {
    @SerializedName("url")
    private final String url;
    @SerializedName("body")
    private final String body;

    public String getBody() {
        return body;
    }

    public String getUrl() { return url; }

    private CachedRequest(Builder builder) {
        url = builder.url;
        body = builder.body;
    }

    /**
     * Fields left unset stay null, and build copies the current values, so later setter calls
     * don't change a request already built.
     */
    public static final class Builder {
        private String url;
        private String body;

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public CachedRequest build() {
            return new CachedRequest(this);
        }
    }
}
