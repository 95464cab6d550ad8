/*
 * Robolectric tests of login: settings read at init, quick guest login, account register and
 * login, returning users, guest recovery, Google and Facebook sign-in, the guest-click listener
 * and logout. Most tests open WGLoginActivity through sdk().login with request code 7, act on its
 * views or callbacks, and read the ApiResponse the screen returns in its result intent. until()
 * drives the main looper while polling, with a ten-second limit. Tests that change fields on the
 * shared API server reset them in finally blocks.
 */
package com.obmevio.android;

import static com.obmevio.android.utility.StringUtils.md5;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.os.ResultReceiver;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.response.ResponseData;
import com.obmevio.android.api.services.ApiClient;
import com.obmevio.android.auth.model.UserContext;
import com.obmevio.android.call.adapter.ApiCall;
import com.obmevio.android.call.adapter.ApiCallback;
import com.obmevio.android.event.EventError;
import com.obmevio.android.event.GuestIdCallback;
import com.obmevio.android.utility.FileUtils;
import com.obmevio.pilicb.and.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.ApiServer;
import standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class SdkLoginTest {
    private final ApiServer api = Servers.api();
    private final Application app = RuntimeEnvironment.getApplication();
    private AppActivity host;
    private WGLoginActivity screen;

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms and idles the main looper each round; fails with "timed out" once ten
        // seconds of wall time have passed.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private WGSDK sdk() {
        // Builds the launcher activity only once per test instance, so WGSDK has a host; later
        // calls reuse that host.
        if (host == null) host = Robolectric.buildActivity(AppActivity.class).setup().get();
        return WGSDK.get();
    }

    private void open(String... cred) {
        // With no arguments it opens the plain login screen; with two it passes an account and a
        // password value, which puts the screen in the simple mode checked in
        // simpleModeAndReturningUserContinue.
        if (cred.length == 0) sdk().login("bg", 7); else sdk().login("bg", 7, cred[0], cred[1]);
        IntentForResult r = shadowOf(host).getNextStartedActivityForResult();
        // The login screen must be started for result with the same request code, and that intent
        // builds the screen under test.
        assertEquals(7, r.requestCode);
        screen = Robolectric.buildActivity(WGLoginActivity.class, r.intent).setup().get();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Idles so that handlers posted by the click run before the test checks any state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Waits for the alert with this message and presses its button. */
    private void alert(String message) throws InterruptedException {
        until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Matches only a dialog that is showing with exactly this message, so an earlier
            // dismissed alert is not mistaken for the new one.
            return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        // Pressing the positive button dismisses the alert so the next step can interact with the
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ResponseData result() throws InterruptedException {
        // The screen reports its outcome through its result: wait for it to finish, require
        // RESULT_OK, then unpack the ApiResponse extra.
        until(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        ApiResponse r = shadowOf(screen).getResultIntent().getParcelableExtra(WGLoginActivity.EXTRA_RESPONSE);
        return r.getData();
    }

    private ResponseData call(ApiCall<ApiResponse> call) throws InterruptedException {
        AtomicReference<ApiResponse> r = new AtomicReference<>();
        // Calls the API directly; any failure fails the test at once, and until() polls for the
        // success value.
        call.enqueue(new ApiCallback<ApiResponse>() {
            public void onSuccess(ApiResponse data) {
                r.set(data);
            }

            public void onFailed(EventError e) {
                fail(e.getMessage());
            }
        });
        until(() -> r.get() != null);
        return r.get().getData();
    }

    private void member(String user, String password) throws InterruptedException {
        sdk();
        // Registers through the API with the MD5 of the password, the same form that login later
        // sends as wg_password.
        call(ApiClient.getInstance().getMainService().registerPlatform(user, md5(password)));
    }

    private ResponseData facebook(String id) throws InterruptedException {
        // With no current access token, the click is expected to start the LoginManager activity
        // checked below.
        AccessToken.setCurrentAccessToken(null);
        click(R.id.wg_fb_button);
        IntentForResult r = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, r.intent.getAction());
        // Replies with the user id and the token "t" plus the id; facebookLogin expects that token
        // to arrive as wg_unique_id.
        screen.onActivityResult(r.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_USER_ID, id).putExtra(LoginManager.EXTRA_TOKEN, "t" + id));
        return result();
    }

    @Test
    public void initReadsCdnSettings() throws Exception {
        // Seeds a saved role id and a cached request file; after init the test expects both to be
        // gone.
        new UserContext(app).putRoleId(new Pair<>("realm", "role"), "s1");
        File cached = new File(app.getCacheDir(), "Request/old.wglog");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        // The test expects this menu list to give index 0 enabled, index 1 disabled, and index 2,
        // which is past the list, enabled.
        api.menu = List.of(1, 0);
        api.env = md5("2.2.0.pilicb-secret.dev");
        api.log = true;
        // A roleIdMapTime one minute ahead of now goes with the saved role id map being empty
        // after init.
        api.roleIdMapTime = System.currentTimeMillis() / 1000 + 60;
        api.purchaseTime = 1;
        try {
            // Captured before init completes, so the later assertNotSame shows that init replaced
            // the main service.
            Object services = ApiClient.getInstance().getMainService();
            // sdk() builds the host, which starts init; waiting on isEnableLog confirms that
            // settings with log set to true have been applied.
            until(sdk()::isEnableLog);
            assertTrue(WGSDK.get().isEnable(0));
            assertFalse(WGSDK.get().isEnable(1));
            assertTrue(WGSDK.get().isEnable(2));
            assertNotSame(services, ApiClient.getInstance().getMainService());
            assertTrue(new UserContext(app).getRoleIdMap().isEmpty());
            assertFalse(cached.exists());
        } finally {
            // Restores the shared server's defaults so later tests are unaffected.
            api.menu = null;
            api.env = null;
            api.log = false;
            api.roleIdMapTime = api.purchaseTime = 0;
        }
    }

    @Test
    public void quickLoginSavesCardAndReturnsGuest() throws Exception {
        open();
        // The first attempt fails on guest/create and must show that error alert; failures are
        // cleared before the second attempt.
        api.failures.put("guest/create", ApiServer.FAIL);
        try {
            click(R.id.wg_quick_login_button);
            alert("guest/create failed");
        } finally {
            api.failures.clear();
        }
        click(R.id.wg_quick_login_button);
        // A successful guest creation shows the screenshot message and then asks for storage
        // permission with EXTERNAL_PERMISSION.
        alert(screen.getString(R.string.wgstring_screenshot_recover_password_message));
        assertEquals(RequestCode.EXTERNAL_PERMISSION, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission and delivering the result lets the screen save the card as a PNG
        // and finish.
        screen.onRequestPermissionsResult(RequestCode.EXTERNAL_PERMISSION, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        ResponseData d = result();
        assertEquals("Guest", d.getType());
        assertTrue(d.isFirstLogin());
        assertEquals(WGSDK.get().getUserContext().getAccount(), d.getPlatformUid());
        // For a guest, the returned access token equals the guest's password stored on the server.
        assertEquals(api.guest(d.getPlatformUid()).password, d.getAccessToken());
        assertTrue(new File(FileUtils.getPicturesDirectory(screen)).list()[0].endsWith(".png"));
    }

    @Test
    public void registerReturnsNewMember() throws Exception {
        open();
        click(R.id.wg_wg_button);
        click(R.id.wg_register_account_button);
        type(R.id.wg_register_account, "reg@login.test");
        type(R.id.wg_register_password, "abc123");
        ((CheckBox) screen.findViewById(R.id.checkbox_register)).setChecked(true);
        click(R.id.wg_register_and_play_button);
        ResponseData d = result();
        assertEquals("ObmeVio", d.getType());
        assertTrue(d.isFirstLogin());
        assertFalse(d.isPlayedGame());
        // The server stores the MD5 of the typed password, not the plain text.
        assertEquals(md5("abc123"), api.account("reg@login.test").password);
    }

    @Test
    public void registerRulesStopBadInput() throws Exception {
        open();
        click(R.id.wg_wg_button);
        click(R.id.wg_register_account_button);
        type(R.id.wg_register_account, "rule@login.test");
        type(R.id.wg_register_password, "abc123");
        click(R.id.wg_register_and_play_button);
        // With valid fields but unchecked terms, the terms warning is the first rule hit.
        alert(screen.getString(R.string.wgstring_terms_of_service_warning));
        ((CheckBox) screen.findViewById(R.id.checkbox_register)).setChecked(true);
        // "rule", "rule@" and the empty string each produce the account error.
        for (String account : new String[]{"rule", "rule@", ""}) {
            type(R.id.wg_register_account, account);
            click(R.id.wg_register_and_play_button);
            alert(screen.getString(R.string.wgstring_account_error));
        }
        type(R.id.wg_register_account, "rule@login.test");
        // A five-character password, one containing an underscore, and one of 21 characters each
        // produce the password error, while "abc123" passes in the other tests.
        for (String password : new String[]{"abc12", "abc_123", "abcdefghij1234567890x"}) {
            type(R.id.wg_register_password, password);
            click(R.id.wg_register_and_play_button);
            alert(screen.getString(R.string.wgstring_password_error));
        }
        // No account is created and the screen stays open after all the rejected attempts.
        assertNull(api.account("rule@login.test"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void accountLoginSendsAddressAndRejectsWrongPassword() throws Exception {
        // The fine-location permission and a last-known GPS fix make opening the screen start the
        // address lookup service with that location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.03);
        here.setLongitude(121.56);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        member("acc@login.test", "pass1234");
        open();
        Intent service = shadowOf(screen).getNextStartedService();
        Location sent = service.getParcelableExtra("com.obmevio.android.LOCATION_DATA_EXTRA");
        assertEquals(25.03, sent.getLatitude(), 0);
        Bundle address = new Bundle();
        address.putString("com.obmevio.android.RESULT_DATA_KEY", "1 Main St, Taipei");
        ((ResultReceiver) service.getParcelableExtra("com.obmevio.android.RECEIVER")).send(-1, address);
        click(R.id.wg_wg_button);
        type(R.id.wg_register_account, "acc@login.test");
        type(R.id.wg_register_password, "wrong12");
        click(R.id.wg_enter_game_button);
        // A wrong password shows the server's error and the screen stays open; retyping the
        // password in place then logs in.
        alert("wrong password");
        type(R.id.wg_register_password, "pass1234");
        click(R.id.wg_enter_game_button);
        assertEquals("ObmeVio", result().getType());
        assertEquals("1 Main St, Taipei", api.last("platform/login").get("wg_location"));
        assertEquals(md5("pass1234"), api.last("platform/login").get("wg_password"));
    }

    @Test
    public void simpleModeAndReturningUserContinue() throws Exception {
        member("back@login.test", "back1234");
        // Opening with an account and password gives simple mode: the Google button is invisible
        // and the account is shown.
        open("back@login.test", md5("back1234"));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.wg_google_button).getVisibility());
        assertEquals("back@login.test", ((TextView) screen.findViewById(R.id.wg_id_content)).getText().toString());
        click(R.id.wg_quick_login_button);
        assertEquals("ObmeVio", result().getType());
        // A plain open afterwards still shows the remembered account with the Google button
        // visible; quick login reuses it, so isFirstLogin is false.
        open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wg_google_button).getVisibility());
        assertEquals("back@login.test", ((TextView) screen.findViewById(R.id.wg_id_content)).getText().toString());
        click(R.id.wg_quick_login_button);
        assertFalse(result().isFirstLogin());
        assertEquals(md5("back1234"), api.last("platform/login").get("wg_password"));
    }

    @Test
    public void recoverGuestAccount() throws Exception {
        sdk();
        // Creates a guest directly through the API so its id and password are known for the
        // recover form.
        ResponseData guest = call(ApiClient.getInstance().getGuestService().createGuest());
        open();
        click(R.id.wg_recover_button);
        type(R.id.wg_recover_account, guest.getGuestId());
        // The password "0" must be rejected with an error before the real password succeeds.
        type(R.id.wg_recover_password, "0");
        click(R.id.button_confirm);
        alert("wrong password");
        type(R.id.wg_recover_password, guest.getPassword());
        click(R.id.button_confirm);
        ResponseData d = result();
        assertEquals("Guest", d.getType());
        assertEquals(guest.getGuestId(), d.getPlatformUid());
        assertEquals(guest.getPassword(), d.getAccessToken());
    }

    @Test
    public void googleLogin() throws Exception {
        open();
        click(R.id.wg_google_button);
        IntentForResult r = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, r.intent.getAction());
        // A cancelled sign-in result leaves the screen open; only the OK result with an id and
        // email finishes it.
        screen.onActivityResult(r.requestCode, Activity.RESULT_CANCELED, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        screen.onActivityResult(r.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInApi.EXTRA_ID, "g1").putExtra(GoogleSignInApi.EXTRA_EMAIL, "g1@login.test"));
        assertEquals("Google", result().getType());
        // The Google id reaches third-party/register as wg_open_id, with the source google.
        assertEquals("g1", api.last("third-party/register").get("wg_open_id"));
        assertEquals("google", api.last("third-party/register").get("wg_source"));
    }

    @Test
    public void facebookLogin() throws Exception {
        open();
        assertEquals("Facebook", facebook("f1").getType());
        // facebook("f1") sends the token "tf1", which must arrive as wg_unique_id.
        assertEquals("tf1", api.last("third-party/register").get("wg_unique_id"));
        assertEquals("facebook", api.last("third-party/register").get("wg_source"));
    }

    @Test
    public void guestLoginClickListenerTakesOver() throws Exception {
        List<GuestIdCallback> clicks = new ArrayList<>();
        // With a guest-click listener set, the recover button is hidden, and quick login hands the
        // listener a callback and closes the screen.
        sdk().setGuestLoginClickListener(clicks::add);
        open();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.wg_recover_button).getVisibility());
        click(R.id.wg_quick_login_button);
        assertTrue(screen.isFinishing());
        // A guest id passed back through the callback becomes the account of a guest user context.
        clicks.get(0).setGuestId("G-listener");
        assertTrue(WGSDK.get().getUserContext().isGuest());
        assertEquals("G-listener", WGSDK.get().getUserContext().getAccount());
        // clickGuestLogin() invokes the listener again, giving a second callback.
        WGSDK.get().clickGuestLogin();
        assertEquals(2, clicks.size());
    }

    @Test
    public void logoutForgetsAccount() throws Exception {
        open();
        facebook("f2");
        // After logout the Facebook token is cleared, and both the live user context and a newly
        // built UserContext report logged out.
        WGSDK.get().logout();
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(WGSDK.get().getUserContext().isLoggedIn());
        assertFalse(new UserContext(app).isLoggedIn());
        open();
        // The reopened screen has no remembered account view.
        assertNull(screen.findViewById(R.id.wg_account));
    }
}
