// Stand-in for Google Play services' GoogleSignInOptions: what the sign-in asks for (here only
// whether the email is requested).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

    final boolean email;

    private GoogleSignInOptions(boolean email) {
        this.email = email;
    }

    public static final class Builder {
        private boolean email;

        public Builder(GoogleSignInOptions options) {
            email = options.email;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email);
        }
    }
}
