// Stand-in for the Facebook SDK's ShareContent: what the share screen is opened with. A link goes
// in EXTRA_LINK (a Uri); photos and videos go in EXTRA_PHOTOS and EXTRA_VIDEOS (Uri lists).
package com.facebook.share.model;

import android.content.Intent;

public abstract class ShareContent {
    public static final String EXTRA_LINK = "com.facebook.stub.LINK";
    public static final String EXTRA_PHOTOS = "com.facebook.stub.PHOTOS";
    public static final String EXTRA_VIDEOS = "com.facebook.stub.VIDEOS";

    public abstract void putInto(Intent intent);
}
