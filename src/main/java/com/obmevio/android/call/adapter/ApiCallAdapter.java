/*
 * Wraps each Retrofit Call in an ApiCallImpl that delivers through one shared callback executor;
 * responseType reports the type the factory extracted.
 */
package com.obmevio.android.call.adapter;

import java.lang.reflect.Type;
import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.CallAdapter;

final class ApiCallAdapter<R> implements CallAdapter<R, ApiCall<R>> {
    private final Type type;
    private final Executor executor;

    ApiCallAdapter(Type type, Executor executor) {
        this.type = type;
        this.executor = executor;
    }

    @Override
    public Type responseType() {
        return type;
    }

    @Override
    public ApiCall<R> adapt(Call<R> call) {
        return new ApiCallImpl<>(call, executor);
    }
}
