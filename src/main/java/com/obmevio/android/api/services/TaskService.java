/*
 * Declares one Retrofit form POST that sends a task value; SigningInterceptor renames its
 * access_token query parameter and refills it with the current token.
 */
package com.obmevio.android.api.services;

import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.call.adapter.ApiCall;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface TaskService {
	@FormUrlEncoded
	@POST("task/add-value")
	ApiCall<ApiResponse> addTaskValue(
			@Query("access_token") String accessToken,
			@Field("server_code") String serverCode,
			@Field("type") String type,
			@Field("value") String value
	);
}
