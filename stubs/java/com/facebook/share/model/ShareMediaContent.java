// Stand-in for the Facebook SDK's ShareMediaContent: photos and videos shared together.
package com.facebook.share.model;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * ShareVideo Uris go to EXTRA_VIDEOS, any other medium's to EXTRA_PHOTOS; build() copies the list,
 * isolating later adds.
 */
public final class ShareMediaContent extends ShareContent {
    private final List<ShareMedia> media;

    private ShareMediaContent(List<ShareMedia> media) {
        this.media = media;
    }

    @Override
    public void putInto(Intent intent) {
        ArrayList<Uri> photos = new ArrayList<>();
        ArrayList<Uri> videos = new ArrayList<>();
        for (ShareMedia medium : media) {
            (medium instanceof ShareVideo ? videos : photos).add(medium.url);
        }
        intent.putParcelableArrayListExtra(EXTRA_PHOTOS, photos).putParcelableArrayListExtra(EXTRA_VIDEOS, videos);
    }

    public static class Builder {
        private final List<ShareMedia> media = new ArrayList<>();

        public Builder addMedium(ShareMedia medium) {
            media.add(medium);
            return this;
        }

        public ShareMediaContent build() {
            return new ShareMediaContent(new ArrayList<>(media));
        }
    }
}
