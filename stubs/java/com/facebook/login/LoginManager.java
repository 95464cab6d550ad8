// Stand-in for the Facebook SDK's LoginManager: starts the login screen for a result through the
// given activity. The result Intent carries the identity: RESULT_OK with EXTRA_USER_ID and
// EXTRA_TOKEN signs in and sets the current access token, RESULT_CANCELED cancels, anything else
// (or OK without both extras) is an error.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.stub.LOGIN";
    public static final int REQUEST_CODE = 0xFB10;
    /** String list of the asked read permissions, in the Intent that opens the login screen. */
    public static final String EXTRA_PERMISSIONS = "com.facebook.stub.PERMISSIONS";
    public static final String EXTRA_USER_ID = "com.facebook.stub.USER_ID";
    public static final String EXTRA_TOKEN = "com.facebook.stub.TOKEN";

    private static LoginManager instance;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, callback, data -> {
            String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
            String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
            if (userId == null || token == null) {
                throw new FacebookException("Login result without user id or token");
            }
            AccessToken.setCurrentAccessToken(new AccessToken(token, userId));
            return new LoginResult();
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
