/*
 * Retrofit interface with one GET that fills both path segments, so gameCode abc and version 1.2
 * request version/abc/1.2.json under the SDK base URL with a skip header.
 */
package com.obmevio.android.api.services;

import com.obmevio.android.api.response.CdnResponse;
import com.obmevio.android.call.adapter.ApiCall;

import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;

public interface CdnService {
    @GET("version/{gameCode}/{version}.json")
    @Headers("skip: 1")
    ApiCall<CdnResponse> getVersionConfig(@Path("gameCode") final String gameCode,
                                          @Path("version") final String clientVersion);
}
