/*
 * Wraps Facebook login and profile lookup behind one listener field. The constructor registers a
 * single callback with the given CallbackManager. That callback forwards success, cancel and error
 * to whichever listener is current when the result arrives. logIn, or requestMeProfile with a
 * non-null argument, must set that listener first; otherwise forwarding throws a
 * NullPointerException. fetchProfile reuses the last listener set.
 */
package com.obmevio.android.auth.model;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuth {
	private FacebookAuthListener listener;

	public FacebookAuth(CallbackManager callbackManager) {
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				listener.onLoginSuccess(result);
			}

			@Override
			public void onCancel() {
				listener.onCancel();
			}

			@Override
			public void onError(FacebookException error) {
				listener.onError(error);
			}
		});
	}

	public void fetchProfile() {
		requestMeProfile(null);
	}

	/**
	 * Clears the SDK's current login, after which hasAccessToken returns false.
	 */
	public void logOut() {
		LoginManager.getInstance().logOut();
	}

	public void logIn(Activity activity, FacebookAuthListener listener) {
		this.listener = listener;

		LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList("public_profile"));
	}

	/**
	 * Asks the Graph API for the current user's token_for_business and reports the user id with
	 * it; without a current access token the error goes straight to the listener.
	 */
	public void requestMeProfile(FacebookAuthListener listener) {
		if (listener != null)
			this.listener = listener;

		if (hasAccessToken()) {
			GraphRequest graphRequest = GraphRequest.newMeRequest(
					AccessToken.getCurrentAccessToken(),
					new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(JSONObject user, GraphResponse response) {
							if (response.getError() != null) {
								FacebookAuth.this.listener.onError(response.getError().getException());
							} else {
								try {
									// A missing id or token_for_business field raises
									// JSONException, which is reported as a FacebookException.
									FacebookAuth.this.listener.onProfileReceived(user.getString("id"), user.getString("token_for_business"));
								} catch (JSONException e) {
									FacebookAuth.this.listener.onError(new FacebookException(e.getMessage()));
								}
							}
						}
					});

			Bundle parameters = new Bundle();
			parameters.putString("fields", "token_for_business");
			graphRequest.setParameters(parameters);
			graphRequest.executeAsync();
		} else {
			this.listener.onError(new FacebookException("Facebook Access Token not found"));
		}
	}

	public boolean hasAccessToken() {
		return AccessToken.getCurrentAccessToken() != null;
	}


	public interface FacebookAuthListener {
		void onLoginSuccess(LoginResult result);
		void onProfileReceived(String id, String token);
		void onCancel();
		void onError(FacebookException error);
	}
}
