package com.obmevio.android.api.services;

/**
 * Hears the request and response logs that LoggingInterceptor writes while logging is on.
 */
public interface OnRequestListener {
    void onRequest(String request);

    void onResponse(String response);
}
