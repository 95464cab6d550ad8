/*
 * Signs API requests as an OkHttp interceptor. Body fields and query parameters are gathered into
 * one map along with the game code and a seconds timestamp. They are re-emitted under wg_ names
 * and signed as wg_sig, an MD5 of that map plus the game secret. Token and guest id values are
 * refilled from UserContext, and an expired token is refreshed first. A skip header bypasses all
 * of this.
 */
package com.obmevio.android.api.services;

import android.text.TextUtils;
import android.util.Log;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.response.ResponseData;
import com.obmevio.android.cache.CacheEntry;
import com.obmevio.android.utility.StringUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class SigningInterceptor implements Interceptor {

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request originRequest = chain.request();

		Response response;

		if (originRequest.header("skip") != null) {
			response = chain.withConnectTimeout(10, TimeUnit.SECONDS).proceed(originRequest);
		} else {
			int i = 0;

			String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
			HttpUrl originUrl = originRequest.url();
			// Path segment index 1, the second one, is overwritten with the game code, so the
			// original path needs at least two segments or OkHttp throws.
			HttpUrl.Builder newUrlBuilder = originUrl.newBuilder()
					.setPathSegment(1, WGSDK.get().getGameCode());

			// Later puts under the same stripped key replace earlier ones, so a URL parameter
			// overrides a body field of the same name in the signed string.
			Map<String, String> queryMap = new TreeMap<>();
			queryMap.put("game_code", WGSDK.get().getGameCode());
			queryMap.put("time", timestamp);

			FormBody2.FormBodyBuilder newBodyBuilder = new FormBody2.FormBodyBuilder();

			if (originRequest.body() instanceof FormBody) {
				FormBody originBody = (FormBody) originRequest.body();
				for (int j = 0; j < originBody.size(); j++) {
					String key = originBody.name(j);
					String value = originBody.value(j);
					key = stripWgPrefix(key);

					// An empty guest_id from a guest is filled with the stored account; for anyone
					// else it stays empty.
					if (key.equals("guest_id")) {
						if (TextUtils.isEmpty(value) && WGSDK.get().getUserContext().isGuest()) {
							value = WGSDK.get().getUserContext().getAccount();
						}
					}

					queryMap.put(key, value);
					newBodyBuilder.addParam("wg_" + key, value);
				}
			} else if (originRequest.body() != null) {
				// A cached POST that RequestCache sends again carries its body as written, not as a
				// FormBody: its fields are signed as they were sent, and the body is kept
				for (String field : StringUtils.bodyToString(originRequest).split("&")) {
					String[] pair = field.split("=", 2);
					if (pair.length == 2) {
						queryMap.put(stripWgPrefix(URLDecoder.decode(pair[0], "UTF-8")), URLDecoder.decode(pair[1], "UTF-8"));
					}
				}
			}

			while (i < originUrl.querySize()) {
				String key = originUrl.queryParameterName(i);
				String value = originUrl.queryParameterValue(i);

				// Each original parameter is removed here and re-added below under its wg_ name;
				// game_code, time and sig are only dropped and return as the fresh values appended
				// after the loop.
				newUrlBuilder.removeAllQueryParameters(key);

				key = stripWgPrefix(key);
				if (key.equals("access_token") && WGSDK.get().getUserContext().isObmeVioOrThirdParty()) {
					if (WGSDK.get().getUserContext().isAccessTokenExpired()) {
						// Any refresh failure, including a response without data, becomes an
						// IOException, so the call fails rather than going out with the stale
						// token.
						try {
							refreshAccessToken();
						} catch (Exception e) {
							throw new IOException("access token invalid");
						}
					}

					value = WGSDK.get().getUserContext().getAccessToken();
				} else if (key.equals("guest_id")
						&& WGSDK.get().getUserContext().isGuest()) {
					value = WGSDK.get().getUserContext().getAccount();
				} else if (key.equals("game_code") || key.equals("time")
						|| key.equals("sig")) {
					i++;
					continue;
				}

				queryMap.put(key, value);
				newUrlBuilder.addQueryParameter("wg_" + key, value);

				i++;
			}

			// Parameters are sorted by the TreeMap before being signed with the game secret
			String queryString = StringUtils.queryString(queryMap);

			newUrlBuilder.addQueryParameter("wg_game_code", WGSDK.get().getGameCode());
			newUrlBuilder.addQueryParameter("wg_time", timestamp);
			newUrlBuilder.addQueryParameter("wg_sig", StringUtils.md5(queryString + WGSDK.get().getGameSecret()));

			Request.Builder newRequestBuilder = new Request.Builder()
					.url(newUrlBuilder.build());
			// Only POST keeps a body; any other method is built with Request.Builder's default
			// GET, and none of the original headers are copied.
			if (originRequest.method().equals("POST")) {
				if (originRequest.body() instanceof FormBody) {
					newRequestBuilder.post(newBodyBuilder.build());
					newRequestBuilder.tag(new CacheEntry(UUID.randomUUID().toString()));
				} else {
					newRequestBuilder.post(originRequest.body());
					newRequestBuilder.tag(originRequest.tag());
				}
			}

			Request newRequest = newRequestBuilder.build();

			// Stored after signing, so the cached request holds the signed URL and rebuilt body.
			if (originRequest.header("cache") != null) {
				WGSDK.get().storeCache(newRequest);
			}

			response = chain.proceed(newRequest);
		}

		return response;
	}

	/**
	 * Drops everything up to and including the first wg_ anywhere in the key: wg_time becomes
	 * time, a_wg_b becomes b.
	 */
	private String stripWgPrefix(String key) {
		int index = key.indexOf("wg_");
		if (index != -1) {
			return key.substring(index + 3);
		}
		return key;
	}

	/**
	 * Blocks the calling thread on the refresh call and saves the returned token pair and expiry;
	 * null data throws a NullPointerException here.
	 */
	public static void refreshAccessToken() throws IOException {
		String refreshToken = WGSDK.get().getUserContext().getRefreshToken();

		Log.w(WGSDK.TAG, "Get new accessToken...");

		ApiResponse response = ApiClient.getInstance().getMainService().refreshToken(refreshToken).execute();
		ResponseData rData = response.getData();

		WGSDK.get().getUserContext()
				.setAccessToken(rData.getAccessToken(), rData.getRefreshToken(), rData.getAccessTokenExpired());

		Log.w(WGSDK.TAG, "Get new accessToken" + " success!");
	}
}
