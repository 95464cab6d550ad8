/*
 * Receives the single outcome of an ApiCall: either the data or an EventError.
 */
package com.obmevio.android.call.adapter;

import com.obmevio.android.event.EventError;

public interface ApiCallback<T> {
    void onSuccess(T data);
    void onFailed(EventError errorInfo);
}
