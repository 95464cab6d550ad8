// Stand-in for the Facebook SDK's AccessToken: the token and user id a login result handed in, kept
// in memory as the current token until logout.
package com.facebook;

public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    String getToken() {
        return token;
    }

    String getUserId() {
        return userId;
    }
}
