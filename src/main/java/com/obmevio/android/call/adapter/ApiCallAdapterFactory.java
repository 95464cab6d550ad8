/*
 * Supplies an ApiCallAdapter for service methods declared to return ApiCall<T>; a raw ApiCall with
 * no type argument fails with IllegalStateException.
 */
package com.obmevio.android.call.adapter;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.Executor;

import retrofit2.CallAdapter;
import retrofit2.Retrofit;

public class ApiCallAdapterFactory extends CallAdapter.Factory {
    @Override
    public CallAdapter<?, ?> get(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Other return types get null, which tells Retrofit to ask its next adapter factory.
        ApiCallAdapter<?> ret = null;
        if(getRawType(type) == ApiCall.class) {
            if (!(type instanceof ParameterizedType)) {
                throw new IllegalStateException("ApiCall must have generic type");
            }
            // For ApiCall<User> this is User, and a wildcard such as ApiCall<? extends User> also
            // gives User.
            Type responseType = getParameterUpperBound(0, (ParameterizedType) type);
            Executor callbackExecutor = retrofit.callbackExecutor();
            ret = new ApiCallAdapter<>(responseType, callbackExecutor);
        }
        return ret;
    }
}
