/*
 * Adapts a Retrofit Call to ApiCall. enqueue hands the call a ResponseCallback that posts results
 * through the executor, and execute builds blocking behaviour on top of enqueue.
 */
package com.obmevio.android.call.adapter;

import com.obmevio.android.event.EventError;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Call;

class ApiCallImpl<T> implements ApiCall<T> {
    private final Call<T> call;
    private final Executor callbackExecutor;

    ApiCallImpl(Call<T> call, Executor callbackExecutor) {
        this.call = call;
        this.callbackExecutor = callbackExecutor;
    }

    @Override
    public void enqueue(ApiCallback<T> callback) {
        call.enqueue(new ResponseCallback<>(callback, callbackExecutor));
    }

    @Override
    public T execute() throws IOException {
        // Blocks until exactly one callback counts the latch down. It must not be called on the
        // thread the executor posts to, because then the latch would never open.
        AtomicReference<T> data = new AtomicReference<>();
        AtomicReference<EventError> error = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        enqueue(new ApiCallback<T>() {
            @Override
            public void onSuccess(T result) {
                data.set(result);
                latch.countDown();
            }

            @Override
            public void onFailed(EventError errorInfo) {
                error.set(errorInfo);
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            // An interrupt while waiting is reported as IOException with the message canceled.
            throw new IOException("canceled");
        }

        T result = data.get();
        // A null result means onFailed ran, since ResponseCallback reports a null body as a
        // failure, so the stored error goes into the exception.
        if(result == null) {
            throw new IOException(error.get());
        }
        return result;
    }

    @Override
    public ApiCall<T> clone() {
        // The wrapper is new and holds a clone of the Retrofit call, so it can be sent again, but
        // it keeps the same executor.
        return new ApiCallImpl<>(call.clone(), callbackExecutor);
    }
}
