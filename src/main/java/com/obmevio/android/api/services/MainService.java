/*
 * Retrofit interface for member-side calls against the member base URL. It covers platform login,
 * registration and token refresh, third-party registration and binding, SMS sending and
 * validation, server and server-code lookups, role setting, service requests and the payment list.
 * Every access_token parameter travels as a URL query parameter, while other inputs are form
 * fields on POSTs or query parameters on GETs. All methods return ApiCall<ApiResponse> except
 * getPaymentList, which returns ApiCall<PaymentResponse>.
 */
package com.obmevio.android.api.services;

import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.response.PaymentResponse;
import com.obmevio.android.call.adapter.ApiCall;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface MainService {
    /**
     * The access_token goes in the URL and the other five values go in the form body; category and
     * type are ints sent as their decimal text.
     */
    @FormUrlEncoded
    @POST("service/create")
    ApiCall<ApiResponse> createService(@Query("access_token") final String accessToken,
                                       @Field("server_code") final String serverCode,
                                       @Field("category") final int category,
                                       @Field("type") final int type,
                                       @Field("title") final String title,
                                       @Field("content") final String content);

    @GET("service/get-categories")
    ApiCall<ApiResponse> getCategories(@Query("access_token") final String accessToken);

    /**
     * Same query shape as getMemberServerCode but keyed by guest_id. Retrofit leaves out any query
     * parameter whose value is null, so a null roleId drops role_id from the URL.
     */
    @GET("guest/get-server-code")
    ApiCall<ApiResponse> getGuestServerCode(@Query("guest_id") final String guestId,
                                            @Query("server_group") final String serverGroup,
                                            @Query("role_id") final String roleId);

    @GET("member/get-server-code")
    ApiCall<ApiResponse> getMemberServerCode(@Query("access_token") final String accessToken,
                                             @Query("server_group") final String serverGroup,
                                             @Query("role_id") final String roleId);

    @GET("service/get-reply-notify")
    ApiCall<ApiResponse> getReplyNotify(@Query("access_token") final String accessToken);

    @GET("game/get-servers")
    ApiCall<ApiResponse> getServers(@Query("access_token") final String accessToken);

    /**
     * Sends four form fields and no access token.
     */
    @FormUrlEncoded
    @POST("platform/login")
    ApiCall<ApiResponse> loginPlatform(@Field("username") final String username,
                                       @Field("password") final String password,
                                       @Field("device") final String device,
                                       @Field("location") final String location);

    @GET("payment/get-list")
    ApiCall<PaymentResponse> getPaymentList(@Query("access_token") final String accessToken,
                                            @Query("server_code") final String serverCode);

    /**
     * Takes only the refresh token, as a form field, with no access_token query.
     */
    @FormUrlEncoded
    @POST("platform/refresh-token")
    ApiCall<ApiResponse> refreshToken(@Field("refresh_token") final String refreshToken);

    /**
     * The Java parameter email is sent under the form name username, because Retrofit uses the
     * annotation and not the parameter name.
     */
    @FormUrlEncoded
    @POST("third-party/bind-account")
    ApiCall<ApiResponse> bindThirdPartyAccount(@Query("access_token") final String accessToken,
                                               @Field("username") final String email,
                                               @Field("password") final String password,
                                               @Field("zone") final String zone,
                                               @Field("cellphone") final String cellphone);

    /**
     * thirdPartyId goes out as source; the annotation names decide the form keys.
     */
    @FormUrlEncoded
    @POST("third-party/register")
    ApiCall<ApiResponse> registerThirdParty(@Field("source") final String thirdPartyId,
                                            @Field("unique_id") final String uniqueId,
                                            @Field("open_id") final String openId,
                                            @Field("device") final String device,
                                            @Field("location") final String location);

    @FormUrlEncoded
    @POST("platform/register")
    ApiCall<ApiResponse> registerPlatform(@Field("username") final String username,
                                          @Field("password") final String password);

    /**
     * sendSms and validateSms send the same zone, cellphone and type fields, and validateSms adds
     * code.
     */
    @FormUrlEncoded
    @POST("sms/send")
    ApiCall<ApiResponse> sendSms(@Field("zone") final String zone,
                                 @Field("cellphone") final String cellphone,
                                 @Field("type") final String type);

    @FormUrlEncoded
    @POST("sms/validate")
    ApiCall<ApiResponse> validateSms(@Field("zone") final String zone,
                                     @Field("cellphone") final String cellphone,
                                     @Field("type") final String type,
                                     @Field("code") final String code);

    @FormUrlEncoded
    @POST("member/set-role")
    ApiCall<ApiResponse> setRole(@Query("access_token") final String accessToken,
                                 @Field("server_code") final String serverCode,
                                 @Field("role_name") final String roleName,
                                 @Field("role_id") final String roleId);
}
