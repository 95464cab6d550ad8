/*
 * Holds a Google sign-in client that requests the default profile plus email. The caller launches
 * getSignInIntent and hands the returned Intent to handleSignInResult. That method reports the
 * account id and email, or a failure, to the given listener. logOut reconnects the client and
 * signs out once it is connected.
 */
package com.obmevio.android.auth.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.obmevio.android.WGLoginActivity;
import com.obmevio.android.WGSDK;

public class GoogleAuth {

	private GoogleApiClient apiClient;

	public GoogleAuth(Context context) {
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.build();

		GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(context);
		clientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);

		// Only a WGLoginActivity gets auto-managed connection handling. It must be a
		// FragmentActivity implementing OnConnectionFailedListener, or the casts throw
		// ClassCastException.
		if (context instanceof WGLoginActivity) {
			clientBuilder.enableAutoManage((FragmentActivity) context, (GoogleApiClient.OnConnectionFailedListener) context);
		}

		apiClient = clientBuilder.build();
	}

	public Intent getSignInIntent() {
		return Auth.GoogleSignInApi.getSignInIntent(apiClient);
	}

	public void logOut() {
		if (apiClient != null) {
			// Connecting is asynchronous, so the sign-out waits in the onConnected callback
			// registered next.
			apiClient.connect();
			apiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
				@Override
				public void onConnected(Bundle connectionHint) {
					// one sign-out per logOut call
					apiClient.unregisterConnectionCallbacks(this);
					// Sign-out is only issued on a connected client, and only a successful result
					// is logged.
					if (apiClient.isConnected()) {
						Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(
								new ResultCallback<Status>() {
									@Override
									public void onResult(Status status) {
										if (status.isSuccess()) {
											Log.d(WGSDK.TAG, "Google Account Logged out");
										}
									}
								});
					}
				}

				@Override
				public void onConnectionSuspended(int cause) {
					Log.d(WGSDK.TAG, "Google API Client Connection Suspended");
				}
			});
		}
	}

	public GoogleApiClient getApiClient() {
		return apiClient;
	}

	public void handleSignInResult(Intent data, GoogleAuthListener listener) {
		GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

		if (result.isSuccess()) {
			// A successful result is taken to carry a sign-in account, whose id and email are
			// passed on as they are.
			listener.onSignInSuccess(result.getSignInAccount().getId(), result.getSignInAccount().getEmail());
		} else {
			Log.d(WGSDK.TAG, result.getStatus().toString());
			listener.onSignInFailed();
		}
	}

	public interface GoogleAuthListener {
		void onSignInFailed();
		void onSignInSuccess(String id, String email);
	}
}
