// Stand-in for the Facebook SDK's ShareMedia: one photo or video of a media share, by its Uri.
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareMedia {
    final Uri url;

    ShareMedia(Uri url) {
        this.url = url;
    }
}
