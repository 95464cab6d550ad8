// Stand-in for Google Play services' GoogleApiClient: keeps the options of the added APIs and
// connects on the main thread. There is no service to reach, so a connection never fails and the
// auto-manage failure listener is never told; auto-manage connects the client when it is built.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {
    private final Map<Api<?>, Object> options;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private boolean connected;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private GoogleApiClient(Map<Api<?>, Object> options) {
        this.options = options;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!connected) {
                connected = true;
                for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                    callback.onConnected(null);
                }
            }
        });
    }

    /**
     * Callbacks stay registered until unregistered; one registered while connected is told at once.
     */
    public void registerConnectionCallbacks(ConnectionCallbacks callback) {
        callbacks.add(callback);
        if (connected) {
            callback.onConnected(null);
        }
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callback) {
        callbacks.remove(callback);
    }

    public boolean isConnected() {
        return connected;
    }

    @SuppressWarnings("unchecked")
    public <O> O getOptions(Api<O> api) {
        return (O) options.get(api);
    }

    public static final class Builder {
        private final Map<Api<?>, Object> options = new HashMap<>();
        private boolean autoManage;

        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O options) {
            this.options.put(api, options);
            return this;
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManage = true;
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(options);
            if (autoManage) {
                client.connect();
            }
            return client;
        }
    }
}
