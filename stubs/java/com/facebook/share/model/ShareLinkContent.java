// Stand-in for the Facebook SDK's ShareLinkContent: a link to share.
package com.facebook.share.model;

import android.content.Intent;
import android.net.Uri;

/**
 * Puts the link Uri, null if unset, in the Intent's EXTRA_LINK.
 */
public final class ShareLinkContent extends ShareContent {
    private final Uri contentUrl;

    private ShareLinkContent(Uri contentUrl) {
        this.contentUrl = contentUrl;
    }

    @Override
    public void putInto(Intent intent) {
        intent.putExtra(EXTRA_LINK, contentUrl);
    }

    public static class Builder {
        private Uri contentUrl;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(contentUrl);
        }
    }
}
