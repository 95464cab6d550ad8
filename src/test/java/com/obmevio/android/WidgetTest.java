/*
 * Robolectric tests of the floating widget ball, its menu pages and the share API. Each test
 * builds AppActivity in start(). ball() finds the ball among the window manager's views. page()
 * opens the menu, moves through the ViewPager until the title matches and confirms; shown() then
 * reads the fragment in the container. Logins come from member(), guest() and google(), which
 * drive WGLoginActivity directly. Results of started activities are fed back through reply().
 * Waits idle the looper in 20 ms steps with 10 ms sleeps, for at most 300 rounds.
 */
package com.obmevio.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.obmevio.android.auth.model.AccountType;
import com.obmevio.android.auth.model.UserContext;
import com.obmevio.android.question.*;
import com.obmevio.android.ui.fragment.InfoFragment;
import com.obmevio.pilicb.and.AppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.ApiServer;
import standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final int QUESTION = R.string.wgstring_request_question;
    private final ApiServer api = Servers.api();
    /**
     * Share callbacks and listener calls are recorded here as strings so tests can compare them
     * with a list.
     */
    private final List<String> log = new ArrayList<>();
    private Activity act;

    @Before
    public void start() {
        // menuItemsFollowLoginAndSettings also calls this to rebuild the host after it changes the
        // server's menu.
        act = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 20 ms of looper time and a 10 ms sleep; it returns quietly on
        // timeout, so callers check the condition themselves.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        waitFor(done);
        assertTrue(done.getAsBoolean());
    }

    private static UserContext user() {
        return WGSDK.get().getUserContext();
    }

    private View ball() {
        ShadowWindowManagerImpl wm = Shadow.extract(act.getWindowManager());
        View ball = null;
        // Keeps the last window view that holds the ball image, or null when no view does.
        for (View v : wm.getViews()) if (v.findViewById(R.id.imageview_ball) != null) ball = v;
        return ball;
    }

    private Fragment shown() {
        idle();
        // Idles first so pending fragment transactions have run before the container is read.
        return act.getFragmentManager().findFragmentById(R.id.container);
    }

    private String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when no dialog has been shown, so text comparisons never see
        // null.
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    private void awaitAlert(String text) throws InterruptedException {
        waitFor(() -> alert().equals(text));
        assertEquals(text, alert());
    }

    private <T extends View> T view(int id) {
        return act.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void select(int spinner) {
        ((Spinner) view(spinner)).setSelection(1);
        idle();
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void menu() {
        // addWidget() shows the ball, then clicking its image opens the menu.
        WGSDK.get().addWidget();
        ball().findViewById(R.id.imageview_ball).performClick();
        idle();
    }

    /** Opens the widget menu from the ball and confirms the item with this title. */
    private Fragment page(int title) {
        menu();
        ViewPager pager = view(R.id.wg_widgetlist_viewpager);
        // Checks at most six pages and stops as soon as the title matches; if none matches, the
        // last page set, index 5, is confirmed.
        for (int i = 0; i < 6 && !((TextView) view(R.id.wg_widgetlist_title)).getText().equals(act.getString(title)); i++) {
            pager.setCurrentItem(i);
        }
        click(R.id.button_confirm);
        return shown();
    }

    private WGLoginActivity loginScreen() {
        WGSDK.get().login("", 5);
        // The login screen is started for result from the host with request code 5, and the screen
        // is built from that intent.
        return Robolectric.buildActivity(WGLoginActivity.class, shadowOf(act).getNextStartedActivityForResult().intent).setup().get();
    }

    private String member() throws InterruptedException {
        String name = "m" + System.nanoTime() + "@x.com";
        WGLoginActivity login = loginScreen();
        // Registers a unique account, made unique by System.nanoTime(), with the password abc123,
        // which a later bind test uses as the correct password.
        login.onAccountAction(0, AccountType.ObmeVio, name, "abc123");
        await(login::isFinishing);
        return name;
    }

    private String guest() throws InterruptedException {
        loginScreen().onQuickLogin();
        await(() -> user().isGuest());
        return user().getAccount();
    }

    private void google() throws InterruptedException {
        WGLoginActivity login = loginScreen();
        login.onSocialLogin(AccountType.Google);
        ShadowActivity s = shadowOf(login);
        String id = "g" + System.nanoTime();
        // Hands the Google sign-in result straight to the screen, with a unique id and a matching
        // email.
        s.receiveResult(s.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInApi.EXTRA_ID, id).putExtra(GoogleSignInApi.EXTRA_EMAIL, id + "@g.com"));
        await(login::isFinishing);
    }

    private Intent nextStarted() {
        idle();
        // Idles so the launch has been recorded, then takes the next intent that was started for
        // result.
        return shadowOf(act).getNextStartedActivityForResult().intent;
    }

    private void reply(Intent request, int code, Intent data) {
        shadowOf(act).receiveResult(request, code, data);
        idle();
    }

    private FacebookCallback<Sharer.Result> shareLog() {
        return new FacebookCallback<Sharer.Result>() {
            public void onSuccess(Sharer.Result r) {
                log.add("ok " + r.getPostId());
            }

            public void onCancel() {
                log.add("cancel");
            }

            public void onError(FacebookException e) {
                log.add("error");
            }
        };
    }

    private static MotionEvent touch(int action, float rawX, float rawY, float x, float y) {
        // obtain() sets the raw screen coordinates, and setLocation sets the view-relative x and
        // y, so the test controls both.
        MotionEvent e = MotionEvent.obtain(0, 0, action, rawX, rawY, 0);
        e.setLocation(x, y);
        return e;
    }

    @Test
    public void widgetShowsAtGravityDragsSnapsToEdgeAndOpensMenu() {
        View ball = ball(), image = ball.findViewById(R.id.imageview_ball);
        assertEquals(View.GONE, ball.getVisibility());
        WGSDK.get().addWidget("bottom_right", 6);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ball.getLayoutParams();
        // The test screen's height of 470 divided by the given 6 is 78 after integer division;
        // bottom_right then puts the ball at x 320 - 78 and y 470 - 78.
        int size = 470 / 6;
        assertEquals(View.VISIBLE, ball.getVisibility());
        assertEquals(size, image.getLayoutParams().width);
        assertEquals(320 - size, lp.x);
        assertEquals(470 - size, lp.y);

        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 440, 58, 48));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300, 58, 48));
        // During a move the position is raw minus local: 100 - 58 gives x 42.
        assertEquals(42, lp.x);
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 300, 58, 48));
        idle();
        // On release the ball snaps to x 0, and y stays at 300 - 48 = 252.
        assertEquals(0, lp.x);
        assertEquals(252, lp.y);
        // A drag does not open the menu.
        assertNull(shown());

        // A down and an up at the same spot count as a click: the menu fragment shows, and the
        // ball hides until the menu is closed.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 280, 20, 28));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 20, 280, 20, 28));
        assertTrue(shown() instanceof WidgetListFragment);
        assertEquals(View.GONE, ball.getVisibility());
        click(R.id.wg_close_widget);
        assertNull(view(R.id.container));
        assertEquals(View.VISIBLE, ball.getVisibility());
        WGSDK.get().removeWidget();
        assertEquals(View.GONE, ball.getVisibility());
    }

    @Test
    public void menuItemsFollowLoginAndSettings() throws Exception {
        assertTrue(page(R.string.wgstring_account_info) instanceof WidgetListFragment);
        // Without a login, confirming account info keeps the list page and raises this alert.
        assertEquals("未登入帳號", alert());
        guest();
        menu();
        // A guest sees two menu pages.
        assertEquals(2, ((ViewPager) view(R.id.wg_widgetlist_viewpager)).getAdapter().getCount());
        // With menu entry 0 set to 0, the rebuilt host disables item 0, and confirming the first
        // page then opens InfoFragment.
        api.menu = List.of(0, 1, 1, 1, 1);
        try {
            start();
            await(() -> !WGSDK.get().isEnable(0));
            menu();
            click(R.id.button_confirm);
            assertTrue(shown() instanceof InfoFragment);
        } finally {
            api.menu = null;
        }
    }

    @Test
    public void accountInfoShowsTheGuestAndItsRecoverCode() throws Exception {
        String id = guest();
        assertTrue(page(R.string.wgstring_account_info) instanceof AccountInfoFragment);
        assertEquals("帳號類型：訪客", text(R.id.wg_accountinfo_type));
        assertEquals("ID：" + id, text(R.id.wg_accountinfo_id));
        // The show-recover page displays a code equal to the guest's password on the server; the
        // header button returns so that bind can be clicked.
        click(R.id.wg_accountinfo_showrecover);
        assertTrue(shown() instanceof ShowRecoverFragment);
        assertEquals("恢復碼：" + api.guest(id).password, text(R.id.wg_showrecover_recovercode));
        click(R.id.button_header);
        click(R.id.wg_accountinfo_bind);
        assertTrue(shown() instanceof AccountBindFragment);
    }

    @Test
    public void paymentRecordsListTheUsersPurchases() throws Exception {
        String name = member();
        api.prices.put("gem77", 99.9);
        // Seeds one purchase for this member with product gem77 priced at 99.9; the list row shows
        // order P77, the price as the whole number 99, and the success state.
        api.purchases.add(new ApiServer.Purchase(api.account(name).uid, "s1", "r", "o1", "gem77", "{}", "x", "P77", 1500000000L));
        assertTrue(page(R.string.wgstring_pay_details) instanceof PaymentFragment);
        await(() -> view(R.id.textview_pay_number) != null);
        assertEquals("訂單編號：P77", text(R.id.textview_pay_number));
        assertEquals("金額：99 元", text(R.id.textview_pay_price));
        assertEquals("狀態：成功", text(R.id.textview_pay_status));
        assertEquals(View.GONE, view(R.id.textview_empty).getVisibility());
    }

    @Test
    public void questionInThreeStepsThenFrozenUntilTheServersUnfreezeTime() throws Exception {
        // Two groups give a group spinner count of three, and one category gives a count of two,
        // so each spinner holds one entry beyond the server data; select() picks index 1.
        api.groups.clear();
        api.groups.put("g1", "Group");
        api.servers.put("g1", Map.of("s1", "Server"));
        api.groups.put("g2", "No servers");
        api.categories.clear();
        api.categories.put("2", "Pay");
        api.types.put("2", Map.of("7", Map.of("id", "7", "name", "Lost", "content", "Describe:")));
        // With a two-second freeze, a second question right after a success is refused with an
        // alert, and the final await sees the form again once the freeze ends; finally restores
        // 180.
        api.questionFreezeSeconds = 2;
        try {
            String uid = api.account(member()).uid;
            assertTrue(page(QUESTION) instanceof QuestionFragment);
            await(() -> ((Spinner) view(R.id.spinner_group)).getCount() == 3);
            select(R.id.spinner_group);
            select(R.id.spinner_server);
            click(R.id.button_request_question);
            assertTrue(shown() instanceof QuestionStep2Fragment);
            await(() -> ((Spinner) view(R.id.spinner_category)).getCount() == 2);
            select(R.id.spinner_category);
            select(R.id.spinner_type);
            click(R.id.button_next);
            // Step three prefills the question text with the chosen type's content.
            assertEquals("Describe:", text(R.id.edittext_question));
            ((EditText) view(R.id.edittext_question)).append(" lost gems");
            click(R.id.button_send);
            awaitAlert(act.getString(R.string.wgstring_request_question_success));
            ApiServer.Question q = api.questions.get(api.questions.size() - 1);
            // The stored question carries the member's uid, server s1, category 2, type 7, and the
            // prefilled text plus the appended words.
            assertEquals(List.of(uid, "s1", "2", "7", "Describe: lost gems"), List.of(q.uid(), q.serverCode(), q.category(), q.type(), q.content()));
            assertNull(view(R.id.container));
            assertTrue(page(QUESTION) instanceof WidgetListFragment);
            assertTrue(alert().startsWith("您剛才已提問成功"));
            await(() -> page(QUESTION) instanceof QuestionFragment);
        } finally {
            api.questionFreezeSeconds = 180;
        }
    }

    @Test
    public void sharePageSharesTheSetUrlAndRecordPageAsksOverlayPermission() {
        WGSDK.get().setShareClickListener(() -> log.add("click"));
        WGSDK.get().setFacebookShareUrl("https://game.example/s");
        page(R.string.wgstring_share_facebook);
        // The share page starts a ShareDialog intent carrying the URL from setFacebookShareUrl,
        // and the share click listener runs once.
        Intent share = nextStarted();
        assertEquals(ShareDialog.ACTION_SHARE, share.getAction());
        assertEquals(Uri.parse("https://game.example/s"), share.getParcelableExtra(ShareContent.EXTRA_LINK));
        assertEquals(List.of("click"), log);
        assertTrue(page(R.string.wgstring_screen_record) instanceof InfoFragment);
        // The record button on InfoFragment asks for the overlay permission through the system
        // settings.
        click(R.id.wg_info_record);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().getAction());
    }

    private String openBind() throws InterruptedException {
        page(R.string.wgstring_account_info);
        click(R.id.wg_accountinfo_bind);
        // Returns a unique address to use as the bound account's name.
        return "b" + System.nanoTime() + "@x.com";
    }

    private void bind(int button, String name, String password) {
        type(R.id.wg_accountbind_account, name);
        type(R.id.wg_accountbind_password, password);
        click(button);
    }

    @Test
    public void guestBindsANewAccountThroughRegisterBindAndFreeze() throws Exception {
        String id = guest(), name = openBind();
        WGSDK.get().setBindAccountListener((old, account, token) -> log.add(old + " " + account + " " + token));
        // Registering from a guest binds the new account, freezes the guest on the server, calls
        // the listener with the old guest id, the new uid and the new access token, and switches
        // the user context to the new account.
        bind(R.id.wg_accountbind_register, name, "pw1234");
        awaitAlert("帳號綁定成功");
        assertTrue(api.guest(id).frozen);
        assertEquals(List.of(id + " " + api.account(name).uid + " " + user().getAccessToken()), log);
        assertEquals(AccountType.ObmeVio, user().getLoginType());
        assertEquals(name, user().getAccount());
        assertTrue(shown() instanceof WidgetListFragment);
    }

    @Test
    public void guestBindFailsOnTakenOrWrongAccountAndSkipsFreezeForGameGuests() throws Exception {
        String taken = member(), id = guest();
        openBind();
        // Registering a taken name fails, and binding with the wrong password fails, so the user
        // remains a guest.
        bind(R.id.wg_accountbind_register, taken, "pw1234");
        awaitAlert("account already exists");
        bind(R.id.wg_accountbind_bind, taken, "wrong1");
        awaitAlert("wrong password");
        assertTrue(user().isGuest());
        // Once a guest-click listener is set, a successful bind does not freeze the guest, as the
        // final assertion checks.
        WGSDK.get().setGuestLoginClickListener(callback -> { });
        bind(R.id.wg_accountbind_bind, taken, "abc123");
        awaitAlert("帳號綁定成功");
        assertEquals(taken, user().getAccount());
        assertFalse(api.guest(id).frozen);
    }

    private String verifyPage() throws InterruptedException {
        google();
        openBind();
        // For a Google user, the bind entry opens phone verification first.
        assertTrue(shown() instanceof PhoneVerifyFragment);
        ((Spinner) view(R.id.spinner_country_code)).setSelection(1);
        // A phone number from the clock: "9" followed by up to eight digits.
        String phone = "9" + System.nanoTime() % 100000000;
        type(R.id.edittext_phone, phone);
        click(R.id.button_send);
        awaitAlert("驗證碼已發送");
        return phone;
    }

    @Test
    public void googleUserVerifiesAPhoneAndBindsItWithANewAccount() throws Exception {
        String phone = verifyPage(), name = "t" + phone + "@x.com";
        // The server's SMS code for zone 852 and this phone, together with the checked licence
        // box, passes verification.
        type(R.id.edittext_verify_code, api.smsCode("852", phone));
        ((CheckBox) view(R.id.checkbox_licence)).setChecked(true);
        click(R.id.button_verify);
        await(() -> shown() instanceof AccountBindFragment);
        // After phone verification only registering is offered; the bind button is invisible.
        assertEquals(View.INVISIBLE, view(R.id.wg_accountbind_bind).getVisibility());
        bind(R.id.wg_accountbind_register, name, "pw1234");
        awaitAlert("帳號綁定成功");
        // Takes the last bind-account request and checks its zone, phone and new username.
        ApiServer.Request sent = api.requests.stream().filter(r -> r.path.endsWith("third-party/bind-account")).reduce((a, b) -> b).get();
        assertEquals(List.of("852", phone, name), List.of(sent.get("wg_zone"), sent.get("wg_cellphone"), sent.get("wg_username")));
        assertEquals(name, user().getAccount());
        assertTrue(shown() instanceof WidgetListFragment);
    }

    @Test
    public void phoneVerifyNeedsTheTermsAndTheRightCodeAndBindAFreeAccount() throws Exception {
        String taken = member(), phone = verifyPage();
        type(R.id.edittext_verify_code, "1");
        click(R.id.button_verify);
        // With the licence box unchecked, the terms warning appears before the code is checked.
        assertEquals(act.getString(R.string.wgstring_terms_of_service_warning), alert());
        ((CheckBox) view(R.id.checkbox_licence)).setChecked(true);
        click(R.id.button_verify);
        awaitAlert("wrong verification code");
        assertTrue(shown() instanceof PhoneVerifyFragment);
        type(R.id.edittext_verify_code, api.smsCode("852", phone));
        click(R.id.button_verify);
        await(() -> shown() instanceof AccountBindFragment);
        bind(R.id.wg_accountbind_register, taken, "pw1234");
        awaitAlert("account already exists");
        // A taken name makes the bind fail, and the user stays a Google login.
        assertEquals(AccountType.Google, user().getLoginType());
    }

    @Test
    public void sharePicksMediaWhenEmptyAndShareLinkReportsBack() throws Exception {
        // Sharing with no content first opens a chooser for picking media.
        WGSDK.get().share(null, shareLog());
        Intent picker = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        Uri png = Uri.parse("file:///sdcard/a.png"), mp4 = Uri.parse("file:///sdcard/b.mp4");
        ClipData clip = ClipData.newRawUri("", png);
        clip.addItem(new ClipData.Item(mp4));
        Intent picked = new Intent();
        picked.setClipData(clip);
        reply(picker, Activity.RESULT_OK, picked);
        Intent share = nextStarted();
        // Of the two picked items, the png goes to photos and the mp4 goes to videos.
        assertEquals(List.of(png), share.getParcelableArrayListExtra(ShareContent.EXTRA_PHOTOS));
        assertEquals(List.of(mp4), share.getParcelableArrayListExtra(ShareContent.EXTRA_VIDEOS));
        // A successful share reaches onSuccess with the post id, logged as "ok p1"; the cancelled
        // link share below logs "cancel".
        reply(share, Activity.RESULT_OK, new Intent().putExtra(ShareDialog.EXTRA_POST_ID, "p1"));
        WGSDK.get().shareLink(Uri.parse("https://game.example/l"), shareLog());
        share = nextStarted();
        assertEquals(Uri.parse("https://game.example/l"), share.getParcelableExtra(ShareContent.EXTRA_LINK));
        reply(share, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("ok p1", "cancel"), log);
    }

    @Test
    public void shareMediaTakesASinglePickSkipsUnknownTypesAndReportsErrors() {
        // An empty array also opens the picker, and a single pick returned as the intent data
        // instead of clip data is accepted.
        WGSDK.get().shareMedia(new Uri[0], shareLog());
        Uri jpg = Uri.parse("file:///sdcard/c.jpg");
        reply(nextStarted(), Activity.RESULT_OK, new Intent().setData(jpg));
        Intent share = nextStarted();
        assertEquals(List.of(jpg), share.getParcelableArrayListExtra(ShareContent.EXTRA_PHOTOS));
        // A result code that is neither OK nor cancelled reports onError.
        reply(share, 7, null);
        WGSDK.get().shareMedia(new Uri[]{Uri.parse("file:///sdcard/d.txt")}, shareLog());
        // A .txt uri is not taken as a photo, so the share intent carries an empty photo list.
        assertEquals(List.of(), nextStarted().getParcelableArrayListExtra(ShareContent.EXTRA_PHOTOS));
        assertEquals(List.of("error"), log);
    }
}

