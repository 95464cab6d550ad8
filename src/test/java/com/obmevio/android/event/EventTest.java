/*
 * Checks that each game event the SDK sends reaches its platform endpoint with the expected form
 * fields, that the daily login-continue timer follows the host's lifecycle, and how server codes
 * are looked up and cached. Tests start and log in the host through SdkHost, send events with
 * send, and read what the ApiServer test server recorded through form, count and api.last.
 * Callback results land in heard in arrival order, so several assertions compare the whole list.
 */
package com.obmevio.android.event;

import static com.obmevio.android.SdkHost.api;
import static com.obmevio.android.SdkHost.await;
import static com.obmevio.android.SdkHost.count;
import static com.obmevio.android.SdkHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obmevio.android.SdkHost;
import com.obmevio.android.WGSDK;
import com.obmevio.android.call.adapter.ApiCallback;
import com.obmevio.android.utility.StringUtils;
import com.obmevio.pilicb.and.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventTest {
    /**
     * Collects callback results in order: server codes or error messages, tick values and
     * login-continue results.
     */
    private final List<Object> heard = new ArrayList<>();

    /**
     * Blocks until the callback adds an entry; taking the entry at the old size returns this
     * call's answer even when heard already holds earlier ones, and a failure returns its message,
     * so "role not found" is compared like a code.
     */
    private String serverCode(String realm, String role) {
        int n = heard.size();
        WGSDK.get().toServerCode(realm, role, new ApiCallback<String>() {
            public void onSuccess(String code) {
                heard.add(code);
            }

            public void onFailed(EventError e) {
                heard.add(e.getMessage());
            }
        });
        await(() -> heard.size() > n);
        return (String) heard.get(n);
    }

    private static Map<String, String> form(String path) {
        return api.last(path).form;
    }

    @Test
    public void eachEventReachesThePlatform() {
        SdkHost.login(SdkHost.start().get());
        assertNull(send(new SetRoleEvent("s1", "Hero", "r1")));
        assertEquals("{wg_server_code=s1, wg_role_name=Hero, wg_role_id=r1}", form("member/set-role").toString());
        // The event is built with g1, yet the form carries s1, so the sent server code is not
        // taken straight from the event's first argument.
        assertNull(send(new LevelUpEvent("g1", "12", "r1")));
        assertEquals("{wg_server_code=s1, wg_type=level_up, wg_value=12}", form("task/add-value").toString());
        assertNull(send(new PayEvent("s1", "Hero", "{\"orderId\":\"o1\",\"productId\":\"gem\"}", "sig")));
        assertEquals("o1 gem Hero", api.purchases.get(0).orderId() + " " + api.purchases.get(0).productId() + " " + api.purchases.get(0).roleName());
        // The date argument becomes the value of a login_continue task.
        assertNull(send(new LoginContinueEvent("s1", "2030-01-01")));
        assertEquals("{wg_server_code=s1, wg_type=login_continue, wg_value=2030-01-01}", form("task/add-value").toString());
    }

    @Test
    public void loginContinueTimerRunsWhileStartedAndSendsOnceADay() {
        ActivityController<AppActivity> host = SdkHost.start();
        // s2 is the server code the timer's request carries, as the later form check shows.
        WGSDK.get().setLoginContinue(1);
        WGSDK.get().setServerCodeOfLoginContinue("s2");
        WGSDK.get().setOnTickListener(heard::add);
        WGSDK.get().setLoginContinueCallback(heard::add);
        SdkHost.login(host.get());
        // Tick 0 arrives while started; after pause and stop, 1.5 seconds of idling add nothing,
        // so the timer does not run while stopped.
        await(() -> heard.contains(0L));
        host.pause().stop();
        SdkHost.idleFor(1500);
        assertEquals(Arrays.asList(0L), heard);

        // A new start gives a second tick 0 and then a null from the login-continue callback, and
        // the request carries today's date.
        host.start();
        await(() -> heard.contains(null));
        assertEquals(Arrays.asList(0L, 0L, null), heard);
        String today = StringUtils.DATE_FORMAT.format(System.currentTimeMillis());
        assertEquals("{wg_server_code=s2, wg_type=login_continue, wg_value=" + today + "}", form("task/add-value").toString());

        // A further restart adds nothing to heard and a direct send for the same day is refused,
        // so task/add-value was called once.
        host.pause().stop().start();
        SdkHost.idleFor(300);
        assertEquals(3, heard.size());
        assertEquals("Login continue only request once a day.", send(new LoginContinueEvent("s2", today)).getMessage());
        assertEquals(1, count("task/add-value"));
        // destroyed, the host's lifecycle callback goes with it
        List<?> callbacks = ReflectionHelpers.getField(host.get().getApplication(), "mActivityLifecycleCallbacks");
        int n = callbacks.size();
        host.stop().destroy();
        assertEquals(n - 1, callbacks.size());
    }

    @Test
    public void serverCodesAreLookedUpAsGuestOrMemberAndCachedOnSuccess() {
        ActivityController<AppActivity> host = SdkHost.start();
        api.serverCodes.put("g1/r1", "s1");
        api.serverCodes.put("g1/r2", "s2");
        SdkHost.guestLogin(host.get());
        // As guest, realm g9 with an empty role comes back unchanged; the repeated g1/r1 lookup is
        // served from cache, so the guest endpoint is called once, with the account as guest id.
        assertEquals("g9", serverCode("g9", ""));
        assertEquals("s1", serverCode("g1", "r1"));
        assertEquals("s1", serverCode("g1", "r1"));
        assertEquals(WGSDK.get().getUserContext().getAccount(), api.last("guest/get-server-code").query.get("wg_guest_id"));
        assertEquals(1, count("guest/get-server-code"));

        SdkHost.login(host.get());
        // r1 is still answered from the cache filled as guest; r2 and both r3 lookups reach the
        // member endpoint because the failure is not cached, making three member calls.
        assertEquals("s1", serverCode("g1", "r1"));
        assertEquals("s2", serverCode("g1", "r2"));
        assertEquals("role not found", serverCode("g1", "r3"));
        assertEquals("role not found", serverCode("g1", "r3"));
        assertEquals(3, count("member/get-server-code"));
        assertEquals(1, count("guest/get-server-code"));
    }
}
