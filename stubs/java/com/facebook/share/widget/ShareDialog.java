// Stand-in for the Facebook SDK's ShareDialog: starts the share screen for a result through the
// given fragment, with the content in the Intent (see ShareContent's extras). The result goes
// through CallbackManager to the registered callback: RESULT_OK succeeds with the post id in
// EXTRA_POST_ID (may be absent), RESULT_CANCELED cancels, anything else is an error.
package com.facebook.share.widget;

import android.app.Fragment;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    public static final String ACTION_SHARE = "com.facebook.stub.SHARE";
    public static final int REQUEST_CODE = 0xFB11;
    public static final String EXTRA_POST_ID = "com.facebook.stub.POST_ID";

    private final Fragment fragment;

    public ShareDialog(Fragment fragment) {
        this.fragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.register(REQUEST_CODE, callback,
                data -> new Sharer.Result(data == null ? null : data.getStringExtra(EXTRA_POST_ID)));
    }

    public void show(ShareContent content) {
        Intent intent = new Intent(ACTION_SHARE);
        content.putInto(intent);
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }
}
