// Stand-in for the Facebook SDK's GraphRequest "me" request: answers from the access token it is
// given (no Graph server here), on the main thread. The field token_for_business is answered with
// the token the login handed in, the only token this stand-in holds.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (accessToken == null) {
                callback.onCompleted(null, new GraphResponse(
                        new FacebookRequestError("An active access token must be used to query the current user")));
                return;
            }

            // "id" always comes back; of the asked "fields" only token_for_business is known here.
            Map<String, String> user = new HashMap<>();
            user.put("id", accessToken.getUserId());
            for (String field : parameters.getString("fields", "").split(",")) {
                if (field.trim().equals("token_for_business")) {
                    user.put("token_for_business", accessToken.getToken());
                }
            }
            callback.onCompleted(new JSONObject(user), new GraphResponse(null));
        });
    }
}
