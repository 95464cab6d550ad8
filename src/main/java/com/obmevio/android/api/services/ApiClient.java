/*
 * Builds and holds the Retrofit service interfaces used to reach the backends. The first
 * getInstance call runs the private constructor, which makes one OkHttpClient with signing and
 * logging interceptors and 60-second timeouts, then one Retrofit builder, and then lets
 * initServices create every service. Each service gets a base URL from the current UrlProvider,
 * passed through atHost. useTestUrls swaps in the test provider and rebuilds every service, so
 * service references fetched earlier keep the old URLs. Callers reach the services, the HTTP
 * client and the log URL through getters.
 */
package com.obmevio.android.api.services;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.VisibleForTesting;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.obmevio.android.call.adapter.ApiCallAdapterFactory;

public class ApiClient {
    /**
     * Set by the first getInstance call and returned unchanged after that.
     */
    private static ApiClient instance;
    // The system property wg.api.host (e.g. "http://127.0.0.1:18931") replaces the scheme, host and
    // port of every URL here and keeps the path. Unset, as on a device, the URLs stay as written.
    private static final String HOST = System.getProperty("wg.api.host");

    private static String atHost(String url) {
        return HOST == null ? url : HOST + url.substring(url.indexOf('/', 8));
    }
    /**
     * Every base URL here ends in '/', and the build methods append gameCode/, because Retrofit
     * rejects a base URL whose path does not end in a slash.
     */
    class ProductionUrlProvider implements UrlProvider {
        @Override
        public String getGuestUrl() {
            return "https://api-guest.gameportal.example/v2/";
        }

        @Override
        public String getLogUrl() {
            return "https://pay.gameportal.example/pay/log";
        }

        @Override
        public String getPaymentUrl() {
            return "https://api-pay.gameportal.example/v2/";
        }

        @Override
        public String getTaskUrl() {
            return "https://api-task.gameportal.example/v2/";
        }

        @Override
        public String getMemberUrl() {
            return "https://api-member.gameportal.example/v2/";
        }
    }
    /**
     * Sends guest, payment, task and member calls to one shared test host; only the log URL has
     * its own host.
     */
    class TestUrlProvider implements UrlProvider {
        @Override
        public String getGuestUrl() {
            return "https://api-test.gameportal.example/v2/";
        }

        @Override
        public String getLogUrl() {
            return "https://pay-test.gameportal.example/pay/log";
        }

        @Override
        public String getPaymentUrl() {
            return "https://api-test.gameportal.example/v2/";
        }

        @Override
        public String getTaskUrl() {
            return "https://api-test.gameportal.example/v2/";
        }

        @Override
        public String getMemberUrl() {
            return "https://api-test.gameportal.example/v2/";
        }
    }
    /**
     * One URL per backend, so replacing the implementation changes every endpoint at once, which
     * is how useTestUrls works.
     */
    interface UrlProvider {
        String getGuestUrl();

        String getLogUrl();

        String getPaymentUrl();

        String getTaskUrl();

        String getMemberUrl();
    }
    private OkHttpClient httpClient;
    private Retrofit.Builder retrofitBuilder;
    private MainService mainService;
    private GuestService guestService;
    private TaskService taskService;
    private PaymentService paymentService;
    private CdnService cdnService;
    private UrlProvider urlProvider = new ProductionUrlProvider();

    private ApiClient() {
        // OkHttp runs application interceptors in the order they were added, so SigningInterceptor
        // handles the request before LoggingInterceptor and the request that gets logged is the
        // signed one.
        httpClient = new OkHttpClient.Builder()
                .addInterceptor(new SigningInterceptor())
                .addInterceptor(new LoggingInterceptor())
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();
        // All services share this one builder. Each build method sets its own baseUrl right before
        // build(), so the builder keeps whichever base URL was set last.
        // Answers go to the main thread, as Retrofit's Android platform does; Retrofit picks that
        // platform only on a Dalvik VM, so the executor is named here for any Android runtime.
        retrofitBuilder = new Retrofit.Builder()
                .callbackExecutor(new Executor() {
                    // Bound to the main Looper once, so every posted callback runs on the main
                    // thread whatever thread finished the call.
                    private final Handler mainHandler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .addCallAdapterFactory(new ApiCallAdapterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient);

        // Runs last because every build method reads retrofitBuilder and urlProvider, and both are
        // set by this point.
        initServices();
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }

        return instance;
    }

    private void initServices() {
        // The main service uses the member URL. Each service keeps the Retrofit built for it, and
        // a built Retrofit does not change when the shared builder later gets another base URL.
        mainService = buildMemberRetrofit().create(MainService.class);
        guestService = buildGuestRetrofit().create(GuestService.class);
        taskService = buildTaskRetrofit().create(TaskService.class);
        paymentService = buildPaymentRetrofit().create(PaymentService.class);
        cdnService = buildSdkRetrofit().create(CdnService.class);
    }

    @VisibleForTesting
    Retrofit buildSdkRetrofit() {
        // Uses a fixed URL instead of urlProvider, so useTestUrls rebuilds this service against
        // the same address.
        return retrofitBuilder.baseUrl(atHost("https://sdk.gameportal.example/")).build();
    }

    public CdnService getCdnService() {
        return cdnService;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    @VisibleForTesting
    Retrofit buildGuestRetrofit() {
        return retrofitBuilder.baseUrl(atHost(urlProvider.getGuestUrl() + "gameCode/")).build();
    }

    public GuestService getGuestService() {
        return guestService;
    }

    @VisibleForTesting
    Retrofit buildMemberRetrofit() {
        return retrofitBuilder.baseUrl(atHost(urlProvider.getMemberUrl() + "gameCode/")).build();
    }

    public MainService getMainService() {
        return mainService;
    }

    @VisibleForTesting
    Retrofit buildPaymentRetrofit() {
        return retrofitBuilder.baseUrl(atHost(urlProvider.getPaymentUrl() + "gameCode/")).build();
    }

    public PaymentService getPaymentService() {
        return paymentService;
    }

    /**
     * Returns only a string, not a Retrofit service, but passes it through atHost like the service
     * URLs.
     */
    public String getLogUrl() {
        return atHost(urlProvider.getLogUrl());
    }

    @VisibleForTesting
    Retrofit buildTaskRetrofit() {
        return retrofitBuilder.baseUrl(atHost(urlProvider.getTaskUrl() + "gameCode/")).build();
    }

    public TaskService getTaskService() {
        return taskService;
    }

    public void useTestUrls() {
        // Every service field is replaced, so callers must fetch services again through the
        // getters to reach the test URLs.
        urlProvider = new TestUrlProvider();
        initServices();
    }
}
