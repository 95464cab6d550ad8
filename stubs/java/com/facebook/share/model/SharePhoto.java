// Stand-in for the Facebook SDK's SharePhoto: a photo to share, by its Uri.
package com.facebook.share.model;

import android.net.Uri;

public final class SharePhoto extends ShareMedia {
    private SharePhoto(Uri imageUrl) {
        super(imageUrl);
    }

    public static class Builder {
        private Uri imageUrl;

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(imageUrl);
        }
    }
}
