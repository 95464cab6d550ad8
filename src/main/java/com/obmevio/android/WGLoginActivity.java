/*
 * Hosts the sign-in screen: it shows a login fragment, takes its button callbacks and runs
 * account, guest, Google and Facebook logins against the API, then hands the server response back
 * as EXTRA_RESPONSE with RESULT_OK and finishes. Each flow first stores loginMode, loginType,
 * accountId and password in fields. The shared loginCallback later reads them to save tokens and
 * credentials in UserContext and to adjust the response flags. Account creation chains
 * registerPlatform into loginPlatform through accountCallback, and a new guest ends in a dialog
 * that saves a user card image.
 */
package com.obmevio.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ApiClient;
import com.obmevio.android.auth.model.AccountType;
import com.obmevio.android.auth.model.FacebookAuth;
import com.obmevio.android.auth.model.FacebookAuth.FacebookAuthListener;
import com.obmevio.android.auth.model.GoogleAuth;
import com.obmevio.android.auth.model.GoogleAuth.GoogleAuthListener;
import com.obmevio.android.auth.model.UserContext;
import com.obmevio.android.auth.service.FetchAddressIntentService;
import com.obmevio.android.call.adapter.ApiCallback;
import com.obmevio.android.event.EventError;
import com.obmevio.android.ui.auth.BaseAuthFragment.OnAuthButtonActionListener;
import com.obmevio.android.ui.auth.LoginFragment;
import com.obmevio.android.ui.auth.QuickLoginFragment;
import com.obmevio.android.utility.BitmapUtils;
import com.obmevio.android.utility.DialogHelper;
import com.obmevio.android.utility.FileUtils;
import com.obmevio.android.utility.InputPermissionUtils;
import com.obmevio.android.utility.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WGLoginActivity extends FragmentActivity
        implements OnAuthButtonActionListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Intent extra keys: the caller may pass ACCOUNT, PASSWORD and BACKGROUND, the result intent
     * carries RESPONSE, and SIMPLE goes to LoginFragment as an argument.
     */
    public static final String EXTRA_SIMPLE = "simple";
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_BACKGROUND = "background";
    public static final String EXTRA_RESPONSE = "response";

    private Bitmap backgroundBitmap;
    /**
     * Created only in the recover dialog's confirm handler; saveScreenshot compresses it, so it
     * must exist before any save.
     */
    private Bitmap screenshot;
    private DialogHelper dialogHelper;
    private GoogleAuth googleHelper;
    private UserContext userContext;
    private ResultReceiver addressReceiver;

    /**
     * Mode of the request in flight, in the 0, 1, 2 codes of onAccountAction; social logins use 0,
     * and loginCallback flags a first login only for ObmeVio with 0.
     */
    private int loginMode;
    private AccountType loginType;
    /**
     * accountId and password are the credentials loginCallback stores after success, so each flow
     * sets them before enqueueing its request.
     */
    private String accountId;
    private String password;
    /**
     * Blocks a second guest creation while one is in flight; only a failed creation clears it.
     */
    private boolean guestLoginPending;
    /**
     * True while a Google resolution screen or error dialog is up, so further connection failures
     * are ignored meanwhile.
     */
    private boolean connecting = false;
    private final String deviceModel = Build.MODEL;
    /**
     * Stays empty until AddressResultReceiver gets a successful result, so requests sent earlier
     * carry an empty address.
     */
    private String address = "";


    /**
     * Google sign-in sends the email to registerThirdParty; the password is blanked so
     * loginCallback saves an empty one for this account.
     */
    private GoogleAuthListener googleCallback = new GoogleAuthListener() {
        @Override
        public void onSignInSuccess(String accountId, String email) {
            showLoading();

            loginMode = 0;
            loginType = AccountType.Google;
            WGLoginActivity.this.accountId = accountId;
            WGLoginActivity.this.password = "";

            ApiClient.getInstance()
                    .getMainService()
                    .registerThirdParty("google", email, accountId, deviceModel, address)
                    .enqueue(loginCallback);
        }

        @Override
        public void onSignInFailed() {
            hideLoading();
        }
    };

    private FacebookAuthListener facebookCallback = new FacebookAuthListener() {
        @Override
        public void onLoginSuccess(LoginResult loginResult) {
            showLoading();
            // Loading stays visible while the profile is fetched; the server request is sent from
            // onProfileReceived.
            userContext.getFacebookAuth().fetchProfile();
        }

        @Override
        public void onCancel() {
            hideLoading();
        }

        @Override
        public void onError(FacebookException error) {
            hideLoading();
            showError(error.getMessage());
        }

        @Override
        public void onProfileReceived(String accountId, String accessToken) {
            loginMode = 0;
            loginType = AccountType.Facebook;
            WGLoginActivity.this.accountId = accountId;
            WGLoginActivity.this.password = "";

            // Facebook passes its access token where the Google flow passes the email.
            ApiClient.getInstance()
                    .getMainService()
                    .registerThirdParty("facebook", accessToken, accountId, deviceModel, address)
                    .enqueue(loginCallback);
        }
    };

    /**
     * Second step of account creation: after registration succeeds it logs in with the same
     * accountId and hashed password, and loginCallback finishes the flow; loading stays shown
     * between the two calls.
     */
    private ApiCallback<ApiResponse> accountCallback = new ApiCallback<ApiResponse>() {
        @Override
        public void onSuccess(ApiResponse value) {
            ApiClient.getInstance()
                    .getMainService()
                    .loginPlatform(accountId, password, deviceModel, address)
                    .enqueue(loginCallback);
        }

        @Override
        public void onFailed(EventError error) {
            hideLoading();
            showError(error.getMessage());
        }
    };

    private ApiCallback<ApiResponse> loginCallback = new ApiCallback<ApiResponse>() {
        @Override
        public void onSuccess(ApiResponse response) {
            hideLoading();

            // Tokens and the flow's credentials are saved first, because the guest branch below
            // reads them back from userContext.
            userContext.setAccessToken(
                    response.getData().getAccessToken(),
                    response.getData().getRefreshToken(),
                    response.getData().getAccessTokenExpired())
                    .setLoginInfo(loginType, accountId, password);

            // Guest logins are flagged as already played and not first, and the uid and access
            // token fields are overwritten with the account and password read back from
            // userContext.
            if (loginType == AccountType.Guest) {
                response.getData().setPlayedGame(true);
                response.getData().setFirstLogin(false);

                response.getData().setPlatformUid(userContext.getAccount());
                response.getData().setAccessToken(userContext.getPassword());

            } else if (loginType == AccountType.ObmeVio && loginMode == 0) {
                // Only an account just created through mode 0 is flagged as a first login; a mode
                // 1 ObmeVio login keeps the server's flags.
                response.getData().setPlayedGame(false);
                response.getData().setFirstLogin(true);
            }

            response.getData().setType(loginType.toString());

            WGSDK.get().startLoginContinueTimer();

            // The launching intent is reused as the result, so the caller gets its own extras back
            // alongside EXTRA_RESPONSE.
            Intent result = getIntent();
            result.putExtra(EXTRA_RESPONSE, response);
            setResult(Activity.RESULT_OK, result);
            finish();
        }

        @Override
        public void onFailed(EventError error) {
            hideLoading();
            showError(error.getMessage());
        }
    };

    /**
     * Only the Google sign-in result is handled here; every other request code is passed on to
     * WGSDK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RequestCode.GOOGLE_SIGN_IN) {
            googleHelper.handleSignInResult(data, googleCallback);
        } else {
            WGSDK.get().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back does nothing while the back stack is empty, so the root login screen can't be closed
     * with it.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        }
    }

    /**
     * A resolvable failure opens the resolution UI under RESOLVE_ERROR, and if its intent can't be
     * sent the client reconnects; otherwise the error is shown and connecting clears only when the
     * dialog button is pressed.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        if (!connecting) {
            if (result.hasResolution()) {
                try {
                    connecting = true;
                    result.startResolutionForResult(this, RequestCode.RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    googleHelper.getApiClient().connect();
                }
            } else {
                connecting = true;
                showMessage(result.getErrorMessage(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        connecting = false;
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        userContext = WGSDK.get().getUserContext();

        initViews();

        // On recreation the fragment manager restores the fragment, so the fragment and the
        // location request are set up only on first creation.
        if (savedInstanceState == null) {
            showLoginFragment();

            // When this returns true, location is fetched at once; otherwise the LOCATION branch
            // of onRequestPermissionsResult fetches it once granted.
            if (InputPermissionUtils.requestPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION, RequestCode.LOCATION)) {
                requestLocation();
            }
        }
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean ok = InputPermissionUtils.allGranted(grantResults);

        // The screenshot is saved only with permission, but the activity finishes either way,
        // since the guest result was already set in the recover dialog.
        if (requestCode == RequestCode.EXTERNAL_PERMISSION) {
            if (ok) {
                saveScreenshot(FileUtils.getPicturesDirectory(this));
            }

            finish();
        } else if (requestCode == RequestCode.LOCATION) {
            if (ok) {
                requestLocation();
            }
        }
    }

    private void initViews() {
        dialogHelper = new DialogHelper(this);
        loadBackground(getIntent().getStringExtra(EXTRA_BACKGROUND));
        googleHelper = userContext.getGoogleAuth();
    }

    private void showLoading() {
        dialogHelper.showLoading();
    }

    private void hideLoading() {
        dialogHelper.hideLoading();
    }

    private void showMessage(String message, DialogInterface.OnClickListener listener) {
        dialogHelper.showAlert(message, listener);
    }

    private void showError(String message) {
        dialogHelper.showAlert(message);
    }

    private void requestLocation() {
        // The receiver is created before the lookup so startAddressService can attach it; its
        // Handler binds to the calling thread, so results arrive there.
        addressReceiver = new AddressResultReceiver(new Handler());

        LocationServices.getFusedLocationProviderClient(this)
                .getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Without a Geocoder no address service starts and address stays empty.
                        if (Geocoder.isPresent()) {
                            startAddressService(location);
                        }
                    }
                });
    }

    private void startAddressService(Location location) {
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("com.obmevio.android.RECEIVER", addressReceiver);
        intent.putExtra("com.obmevio.android.LOCATION_DATA_EXTRA", location);

        startService(intent);
    }

    private void loadBackground(String fileName) {
        ImageView background = (ImageView) findViewById(R.id.wg_vendor_bg);
        // The bitmap goes both into the view and into backgroundBitmap, from which the guest user
        // card is drawn.
        backgroundBitmap = BitmapUtils.loadBitmapAsset(this, fileName);
        background.setImageBitmap(backgroundBitmap);
    }

    private void showLoginFragment() {
        String username = getIntent().getStringExtra(EXTRA_ACCOUNT);
        String password = getIntent().getStringExtra(EXTRA_PASSWORD);

        // With both account and password extras, for example "a" and "b", the credentials are
        // saved as an ObmeVio login and LoginFragment opens in simple mode; if either is missing
        // or empty, a logged-in user gets LoginFragment and anyone else QuickLoginFragment.
        boolean simpleMode = !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
        if (simpleMode) {
            userContext.setLoginInfo(AccountType.ObmeVio, username, password);

            Fragment fragment = new LoginFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean(EXTRA_SIMPLE, true);
            fragment.setArguments(bundle);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.wg_fragment_container, fragment)
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.wg_fragment_container,
                            userContext.isLoggedIn() ? new LoginFragment() : new QuickLoginFragment())
                    .commit();
        }
    }

    @Override
    public void onContinueLogin() {
        // Replays the login type saved in userContext; ObmeVio logs in with mode 1 and sends the
        // stored password as is, without hashing it again.
        switch (userContext.getLoginType()) {
            case ObmeVio:
                showLoading();
                loginMode = 1;
                loginType = AccountType.ObmeVio;
                accountId = userContext.getAccount();
                password = userContext.getPassword();

                ApiClient.getInstance()
                        .getMainService()
                        .loginPlatform(accountId, password, deviceModel, address)
                        .enqueue(loginCallback);
                break;

            case Google:
                onSocialLogin(AccountType.Google);
                break;

            case Facebook:
                onSocialLogin(AccountType.Facebook);
                break;

            // If the app registered its own guest listener, control passes to it and this screen
            // closes; otherwise the saved guest credentials log in through mode 2.
            case Guest:
                if (WGSDK.get().hasGuestLoginClickListener()) {
                    WGSDK.get().clickGuestLogin();
                    finish();
                } else {
                    onAccountAction(2,
                            AccountType.Guest, userContext.getAccount(), userContext.getPassword());
                }
                break;
        }
    }

    @Override
    public void onQuickLogin() {
        // Creates a new guest unless the app handles guest login itself or a creation is already
        // pending.
        if (WGSDK.get().hasGuestLoginClickListener()) {
            WGSDK.get().clickGuestLogin();
            finish();
        } else if (!guestLoginPending) {
            guestLoginPending = true;
            showLoading();

            ApiClient.getInstance().getGuestService().createGuest().enqueue(new ApiCallback<ApiResponse>() {
                @Override
                public void onSuccess(ApiResponse value) {
                    // Save guest credential
                    userContext.setLoginInfo(AccountType.Guest, value.getData().getGuestId(), value.getData().getPassword());
                    // The response is marked a first login carrying the guest id and password in
                    // the uid and token fields; loading is hidden only on failure or when the
                    // activity is destroyed.
                    value.getData().setPlayedGame(false);
                    value.getData().setFirstLogin(true);
                    value.getData().setPlatformUid(userContext.getAccount());
                    value.getData().setAccessToken(userContext.getPassword());

                    // Show recover password dialog
                    showRecoverDialog(value);
                }

                @Override
                public void onFailed(EventError error) {
                    guestLoginPending = false;
                    hideLoading();
                    showError(error.getMessage());
                }
            });
        }
    }

    private void showRecoverDialog(final ApiResponse data) {
        // The dialog cannot be cancelled, so the only way on is confirming, which sets the result,
        // draws the user card over the background and saves it.
        new AlertDialog.Builder(this)
                .setTitle(R.string.wgstring_screenshot_recover_password_title)
                .setMessage(R.string.wgstring_screenshot_recover_password_message)
                .setPositiveButton(R.string.wgstring_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set response
                        Intent result = getIntent();
                        result.putExtra(EXTRA_RESPONSE, data);
                        setResult(Activity.RESULT_OK, result);

                        data.getData().setType(userContext.getLoginType().toString());

                        screenshot = BitmapUtils.createUserCardBitmap(WGLoginActivity.this, backgroundBitmap);

                        // If resolving the path or saving throws anything other than an
                        // IOException, only a log line is written and finish is skipped, leaving
                        // the activity open with its result set.
                        try {
                            String path = FileUtils.getStoragePath(WGLoginActivity.this);
                            saveScreenshot(path);
                            finish();
                        } catch (Exception e) {
                            Log.d(WGSDK.TAG, "Need Permission");
                        }

                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onSocialLogin(AccountType type) {
        // Google starts the sign-in screen, whose result comes back through onActivityResult;
        // Facebook with a stored access token fetches the profile directly, else runs the Facebook
        // login UI. Other types do nothing.
        switch (type) {
            case Google:
                Intent intent = googleHelper.getSignInIntent();
                startActivityForResult(intent, RequestCode.GOOGLE_SIGN_IN);
                break;

            case Facebook:
                FacebookAuth facebookAuth = userContext.getFacebookAuth();
                if (facebookAuth.hasAccessToken()) {
                    showLoading();
                    facebookAuth.requestMeProfile(facebookCallback);
                } else {
                    facebookAuth.logIn(WGLoginActivity.this, facebookCallback);
                }
                break;
        }
    }

    @Override
    public void onAccountAction(int mode, AccountType type, String username, String password) {
        // 0: create an account, 1: login, 2: guest login
        if (mode == 0) {
            // Only account creation validates the name and password; login and guest modes send
            // them unchecked.
            if (!StringUtils.validAccount(username)) {
                showError(getString(R.string.wgstring_account_error));
                return;
            }

            if (!StringUtils.validPassword(password)) {
                showError(getString(R.string.wgstring_password_error));
                return;
            }
        }

        showLoading();
        loginMode = mode;
        loginType = type;
        accountId = username;
        // Non-guest passwords are md5-hashed once here, and that hash is what gets sent and later
        // saved; the guest password is kept raw and hashed only in the mode 2 request.
        this.password = type == AccountType.Guest ? password : StringUtils.md5(password);

        switch (mode) {
            case 0:
                ApiClient.getInstance()
                        .getMainService()
                        .registerPlatform(accountId, this.password)
                        .enqueue(accountCallback);
                break;

            case 1:
                ApiClient.getInstance()
                        .getMainService()
                        .loginPlatform(accountId, this.password, deviceModel, address)
                        .enqueue(loginCallback);
                break;

            case 2:
                ApiClient.getInstance()
                        .getGuestService()
                        .login(username, StringUtils.md5(password))
                        .enqueue(loginCallback);
                break;
        }
    }

    private void saveScreenshot(String path) {
        long start = System.currentTimeMillis();
        // The file name is the current time formatted by FILE_FORMAT with a .png suffix, inside
        // the given directory.
        File file = new File(path, StringUtils.FILE_FORMAT.format(System.currentTimeMillis()) + ".png");
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(file);
            // Quality 100 is ignored for PNG, which is lossless; the media scan afterwards makes
            // the image visible to other apps.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, fout);
            fout.flush();
            fout.close();

            Log.d(WGSDK.TAG, "Image file: " + file.getAbsolutePath());
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()},
                    null, null);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d(WGSDK.TAG, "saveImageFile: " + (System.currentTimeMillis() - start) + "ms");
    }

    private class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Only result code -1 updates address, taking the string under the result key, or an
            // empty string if it is absent.
            if (resultCode == -1) {
                address = resultData.getString("com.obmevio.android.RESULT_DATA_KEY", "");
            }
        }
    }
}
