// Stand-in for the Facebook SDK's CallbackManager: keeps, per request code, the callback of a login
// or share that was started for an activity result, and hands that result to it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    private final Map<Integer, Receiver> receivers = new HashMap<>();

    /**
     * Reads what an OK result Intent carries; throws FacebookException when something is missing.
     */
    public interface Reader<R> {
        R read(Intent data);
    }

    private interface Receiver {
        void receive(int resultCode, Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            FacebookSdk.checkInitialized();
            return new CallbackManager();
        }
    }

    /**
     * A later callback for the same request code replaces the earlier one.
     */
    public <R> void register(int requestCode, FacebookCallback<R> callback, Reader<R> reader) {
        receivers.put(requestCode, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (resultCode != Activity.RESULT_OK) {
                callback.onError(new FacebookException("Unexpected result code " + resultCode));
            } else {
                R result;
                try {
                    result = reader.read(data);
                } catch (FacebookException e) {
                    callback.onError(e);
                    return;
                }
                callback.onSuccess(result);
            }
        });
    }

    /**
     * Results under a request code nothing registered for are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Receiver receiver = receivers.get(requestCode);
        if (receiver != null) {
            receiver.receive(resultCode, data);
        }
    }
}
