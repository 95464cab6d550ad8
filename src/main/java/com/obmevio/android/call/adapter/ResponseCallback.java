/*
 * Turns a Retrofit result into one ApiCallback call, posted through the executor, or made on the
 * calling thread when the executor is null. A transport error, a non-2xx status or a null body is
 * reported as a failure. An ApiResponse body with isSuccess false also fails, after WGSDK is told
 * to drop or reload cached requests using the request tag. A successful ApiResponse drops its
 * cached entry first, and any other body succeeds directly.
 */
package com.obmevio.android.call.adapter;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.SigningInterceptor;
import com.obmevio.android.event.EventError;

import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ResponseCallback<T> implements Callback<T> {
    private ApiCallback<T> callback;
    private Executor executor;
    // set once the call has been resent with a refreshed token
    private boolean resent;

    ResponseCallback(ApiCallback<T> callback, Executor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        deliverFailure(new EventError(t));
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if(!response.isSuccessful()) {
            try {
                // The error body's text becomes the error, and if reading it throws, that
                // exception is reported instead.
                deliverFailure(new EventError(response.errorBody().string()));
            } catch (Exception e) {
                deliverFailure(new EventError(e));
            }
        } else {
            final T data = response.body();
            if(data == null) {
                deliverFailure(new EventError("body is empty"));
            } else {
                if(data instanceof ApiResponse) {
                    ApiResponse apiResponse = (ApiResponse)data;
                    Object tag = response.raw().request().tag();
                    if(!apiResponse.isSuccess()) {
                        int errorCode = apiResponse.getErrorCode();
                        // Error 1006 refreshes the token and resends a clone with this same
                        // callback, once. If refreshing throws, or the resent call gets 1006 again,
                        // execution falls through and reports the failure.
                        if(errorCode == 1006 && !resent) {
                            try {
                                // refresh token, retry call
                                SigningInterceptor.refreshAccessToken();
                                resent = true;
                                call.clone().enqueue(this);
                                // Nothing is delivered for this response, so the resent call's
                                // outcome is the only one the ApiCallback sees.
                                return;
                            } catch (Exception e) {} // ignore
                        } else if(errorCode == 1357 ||
                                errorCode == 1363) {
                            // Codes 1357 and 1363 remove the cached request matching the tag
                            // before the failure is reported; a NullPointerException from the
                            // WGSDK call is ignored.
                            try {
                                WGSDK.get().deleteCache(tag);
                            } catch(NullPointerException e) {}
                        } else {
                            try {
                                // Any other error code, and a 1006 that can't be resent, asks
                                // WGSDK to load its cache before the failure is reported.
                                WGSDK.get().loadCache();
                            } catch(NullPointerException e) {}
                        }
                        deliverFailure(new EventError(apiResponse));
                        return;
                    } else {
                        try {
                            // A successful ApiResponse deletes the cached request matching the tag
                            // before the data is delivered.
                            WGSDK.get().deleteCache(tag);
                        } catch (NullPointerException e) {}
                    }
                }
                // Bodies that aren't an ApiResponse skip all cache handling and are delivered as
                // they are.
                deliverSuccess(data);
            }
        }
    }

    /**
     * With a null executor the callback runs on the thread where Retrofit delivered the response;
     * otherwise it is posted to the executor. deliverFailure follows the same rule.
     */
    private void deliverSuccess(final T data) {
        if(executor == null) {
            callback.onSuccess(data);
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(data);
                }
            });
        }
    }

    private void deliverFailure(final EventError errorInfo) {
        if(executor == null) {
            callback.onFailed(errorInfo);
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed(errorInfo);
                }
            });
        }
    }
}
