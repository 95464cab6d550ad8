/*
 * Retrofit interface with one Google purchase call to payment/google against the payment base URL.
 * The access token goes in the URL query, and the server code, role name, guest id, purchase data
 * and its signature go form-encoded.
 */
package com.obmevio.android.api.services;

import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.call.adapter.ApiCall;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface PaymentService {
    /**
     * Adds a request header named cache with value 1 to every call of this method.
     */
    @Headers("cache: 1")
    @FormUrlEncoded
    @POST("payment/google")
    ApiCall<ApiResponse> payWithGoogle(@Query("access_token") final String accessToken,
                                       @Field("server_code") final String serverCode,
                                       @Field("role_name") final String roleName,
                                       @Field("guest_id") final String guestId,
                                       @Field("inapp_purchase_data") final String purchaseData,
                                       @Field("inapp_data_signature") final String dataSignature);
}
