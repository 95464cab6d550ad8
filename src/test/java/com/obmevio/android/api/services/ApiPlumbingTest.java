/*
 * Exercises the SDK's request layer against the ApiServer test server reached through SdkHost:
 * token refresh before and after a call, request and response logging, form encoding of awkward
 * role names, and the on-disk cache of failed payment calls. Each test starts the host activity,
 * logs in, sends events with send and then reads what the server saw through count and api.last.
 * The server's failures map forces an error code per path, so the tests set and clear it between
 * steps to steer the retry paths.
 */
package com.obmevio.android.api.services;

import static com.obmevio.android.SdkHost.api;
import static com.obmevio.android.SdkHost.await;
import static com.obmevio.android.SdkHost.count;
import static com.obmevio.android.SdkHost.retryUntil;
import static com.obmevio.android.SdkHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obmevio.android.SdkHost;
import com.obmevio.android.WGSDK;
import com.obmevio.android.event.LevelUpEvent;
import com.obmevio.android.event.PayEvent;
import com.obmevio.android.event.SetRoleEvent;
import com.obmevio.pilicb.and.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ApiPlumbingTest {
    /**
     * Only the order id varies; product id and signature are fixed, so the cached payments below
     * are told apart by order alone.
     */
    private static PayEvent pay(String order) {
        return new PayEvent("s1", "Hero", "{\"orderId\":\"" + order + "\",\"productId\":\"gem\"}", "sig");
    }

    @Test
    public void callsAreSignedLoggedAndResentWithARefreshedToken() {
        AppActivity host = SdkHost.start(true).get();
        // Logging must be on before the listener is attached, because the log assertions further
        // down depend on request and response lines reaching it.
        await(WGSDK.get()::isEnableLog);
        List<String> log = new ArrayList<>();
        WGSDK.get().setOnRequestListener(new OnRequestListener() {
            public void onRequest(String request) {
                log.add(request);
            }

            public void onResponse(String response) {
                log.add(response);
            }
        });
        // A negative lifetime makes the token issued at login already stale, so the first call
        // must refresh it; the lifetime is restored right after so the refreshed token stays good.
        api.tokenSeconds = -1;
        SdkHost.login(host);
        api.tokenSeconds = 3600;
        // The name mixes &, =, + and non-ASCII text that would split or garble a form body if sent
        // unencoded; the server must decode it back unchanged.
        String name = "Ann & Bob=1+1 中文";
        assertNull(send(new SetRoleEvent("s1", name, "r1")));
        assertEquals(1, count("platform/refresh-token"));
        assertEquals(name, api.last("member/set-role").form.get("wg_role_name"));

        // Expiring tokens on the server makes the next call fail and be resent after a refresh,
        // which moves the count to 2 and puts the user context's new token in the resent query.
        api.expireTokens();
        assertNull(send(new LevelUpEvent("s1", "2")));
        assertEquals(2, count("platform/refresh-token"));
        assertEquals(WGSDK.get().getUserContext().getAccessToken(), api.last("task/add-value").query.get("wg_access_token"));
        // The response line is logged asynchronously, so it is awaited rather than asserted at
        // once.
        await(() -> log.stream().anyMatch(s -> s.startsWith("Response 200 ") && s.contains("task/add-value") && s.contains("\"status\":1")));
        assertTrue(log.stream().anyMatch(s -> s.startsWith("Request ") && s.contains("member/set-role") && s.contains("wg_role_name=Ann")));

        // a server that answers 1006 again after the refresh: resent once, then the failure
        api.failures.put("task/add-value", ApiServer.TOKEN_EXPIRED);
        // The error reaches the caller instead of a null result, and the refresh count of 3 shows
        // one extra refresh only.
        assertEquals(ApiServer.TOKEN_EXPIRED, send(new LevelUpEvent("s1", "3")).getErrorCode());
        assertEquals(3, count("platform/refresh-token"));
        api.failures.clear();
    }

    @Test
    public void failedPaymentIsCachedAndRetriedUntilAcceptedDroppedOrOutOfTries() {
        AppActivity host = SdkHost.start().get();
        SdkHost.login(host);
        // Each failed payment is stored as one file in this cache folder, so the file count is the
        // number of pending retries.
        File dir = new File(host.getCacheDir(), "Request");
        api.failures.put("payment/google", ApiServer.FAIL);
        assertEquals(ApiServer.FAIL, send(pay("o1")).getErrorCode());
        assertEquals(1, dir.list().length);
        // With the server still failing, six calls in all are the original send plus five more
        // attempts before the file is discarded.
        retryUntil(() -> dir.list().length == 0);
        assertEquals(6, count("payment/google"));

        send(pay("o2"));
        // o2 fails once (call 7), then its retry meets PURCHASE_DONE (call 8), which also removes
        // the cached file.
        api.failures.put("payment/google", ApiServer.PURCHASE_DONE);
        retryUntil(() -> dir.list().length == 0);
        assertEquals(8, count("payment/google"));
        api.failures.put("payment/google", ApiServer.PURCHASE_INVALID);
        // A PURCHASE_INVALID answer goes back to the caller and nothing is cached for it.
        assertEquals(ApiServer.PURCHASE_INVALID, send(pay("o3")).getErrorCode());
        assertEquals(0, dir.list().length);

        api.failures.put("payment/google", ApiServer.FAIL);
        send(pay("o4"));
        api.failures.clear();
        // o4 is cached while failing; with failures cleared but tokens expired, its retry must
        // refresh the token once before the payment is accepted and recorded.
        api.expireTokens();
        retryUntil(() -> dir.list().length == 0);
        assertEquals("o4", api.purchases.get(0).orderId());
        assertEquals(1, count("platform/refresh-token"));
    }
}
