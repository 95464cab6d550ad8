/*
 * Retrofit interface for guest accounts: creating a guest, logging in, freezing and binding to a
 * username, each a POST that returns ApiResponse. Parameters go form-encoded under their @Field
 * names.
 */
package com.obmevio.android.api.services;

import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.call.adapter.ApiCall;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface GuestService {
    @FormUrlEncoded
    @POST("guest/bind-account")
    ApiCall<ApiResponse> bindAccount(@Field("guest_id") final String guestId,
                                     @Field("username") final String username,
                                     @Field("password") final String password);

    @POST("guest/create")
    ApiCall<ApiResponse> createGuest();

    @FormUrlEncoded
    @POST("guest/freeze")
    ApiCall<ApiResponse> freeze(@Field("guest_id") final String guestId,
                                @Field("password") final String password);

    @FormUrlEncoded
    @POST("guest/login")
    ApiCall<ApiResponse> login(@Field("guest_id") final String guestId,
                               @Field("password") final String password);
}
