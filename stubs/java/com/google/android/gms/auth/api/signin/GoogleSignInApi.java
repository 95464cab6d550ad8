// Stand-in for Google Play services' GoogleSignInApi: the sign-in screen is an activity started
// for a result with ACTION_SIGN_IN (EXTRA_REQUEST_EMAIL tells whether the email was asked for).
// The result Intent carries the identity: EXTRA_ID and EXTRA_EMAIL both present -> success, else
// failure with status SIGN_IN_FAILED. The result code is not read.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.stub.SIGN_IN";
    public static final String EXTRA_REQUEST_EMAIL = "com.google.android.gms.stub.REQUEST_EMAIL";
    public static final String EXTRA_ID = "com.google.android.gms.stub.ID";
    public static final String EXTRA_EMAIL = "com.google.android.gms.stub.EMAIL";
    public static final int SIGN_IN_FAILED = 12500;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_REQUEST_EMAIL, client.getOptions(Auth.GOOGLE_SIGN_IN_API).email);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ID);
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (id == null || email == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_FAILED));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(id, email), new Status(Status.SUCCESS));
    }

    /**
     * No account is kept here, so signing out only answers success.
     */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(Status.SUCCESS));
    }
}
