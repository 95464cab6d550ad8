/*
 * OkHttp interceptor that, while WGSDK.get().isEnableLog() returns true, logs the request URL and
 * body, then the response code, URL, round-trip time and body. Each log goes both to WGSDK and to
 * Logcat. Because the response body can only be read once, it returns a rebuilt response that
 * carries the text it read.
 */
package com.obmevio.android.api.services;

import android.util.Log;

import com.obmevio.android.WGSDK;
import com.obmevio.android.utility.StringUtils;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LoggingInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        if (WGSDK.get().isEnableLog()) {
            final String requestLog = String.format("Request %s%n%s", request.url(), StringUtils.bodyToString(request));
            WGSDK.get().logRequest(requestLog);
            Log.d(WGSDK.TAG, requestLog);
        }

        Response response = chain.proceed(request);
        // Reads the whole body even when logging is off, so every response passes through memory
        // as one string.
        String responseString = response.body().string();

        if (WGSDK.get().isEnableLog()) {
            // The time is the received timestamp minus the sent timestamp; sent at 1000 and
            // received at 1250 gives responseTime=250ms.
            final String responseLog = String.format(Locale.ENGLISH, "Response %s %s responseTime=%dms%n%s",
                    response.code(), response.request().url(), response.receivedResponseAtMillis() - response.sentRequestAtMillis(), responseString);
            WGSDK.get().logResponse(responseLog);
            Log.d(WGSDK.TAG, responseLog);
        }

        // the body was consumed above, so hand a fresh copy downstream
        return response.newBuilder()
                .body(ResponseBody.create(response.body().contentType(), responseString))
                .build();
    }
}
