// Stand-in for the Facebook SDK's ShareVideo: a local video to share, by its Uri.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareVideo extends ShareMedia {
    private ShareVideo(Uri localUrl) {
        super(localUrl);
    }

    public static class Builder {
        private Uri localUrl;

        public Builder setLocalUrl(Uri localUrl) {
            this.localUrl = localUrl;
            return this;
        }

        public ShareVideo build() {
            return new ShareVideo(localUrl);
        }
    }
}
