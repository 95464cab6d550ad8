/*
 * Call contract with asynchronous delivery to an ApiCallback and blocking execution.
 */
package com.obmevio.android.call.adapter;

import java.io.IOException;

public interface ApiCall<T> {
    void enqueue(final ApiCallback<T> callback);
    T execute() throws IOException;
}
