// Stand-in for the Facebook SDK's FacebookSdk: only remembers that the SDK was initialised, which
// CallbackManager.Factory.create requires, as the real one does.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static boolean initialized;

    public static void sdkInitialize(Context applicationContext) {
        initialized = true;
    }

    static void checkInitialized() {
        if (!initialized) {
            throw new FacebookException("The SDK has not been initialized, call FacebookSdk.sdkInitialize first");
        }
    }
}
