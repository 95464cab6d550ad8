// Stand-in for the Facebook SDK's LoginResult: what a successful login hands to its callback (the
// project reads the identity from AccessToken.getCurrentAccessToken(), which the login sets).
package com.facebook.login;

public class LoginResult {
    LoginResult() {
    }
}
