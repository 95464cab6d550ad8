/*
 * Singleton front end of the SDK, used after init with an activity, a game code and a secret.
 * Construction wires a UserContext, a RequestCache, the Facebook SDK, an SdkViewController and a
 * login-continue timer, then fetches per-game settings that toggle menu items and may switch the
 * API client to test URLs. Screens launched on the proxy fragment report back through
 * onActivityResult and onRequestPermissionsResult, which dispatch on request code. Screen
 * recording steps through overlay permission, audio permission and capture consent before starting
 * a service, and picked files feed the media share. Most other public methods delegate to the
 * controller or the user context.
 */
package com.obmevio.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.ShareVideo;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.response.CdnResponse;
import com.obmevio.android.api.services.ApiClient;
import com.obmevio.android.api.services.OnRequestListener;
import com.obmevio.android.auth.model.BindAccountListener;
import com.obmevio.android.auth.model.UserContext;
import com.obmevio.android.billing.BillingManager;
import com.obmevio.android.cache.RequestCache;
import com.obmevio.android.call.adapter.ApiCallback;
import com.obmevio.android.event.AppEvent;
import com.obmevio.android.event.EventCallback;
import com.obmevio.android.event.EventError;
import com.obmevio.android.event.GuestLoginClickListener;
import com.obmevio.android.event.LoginContinueEvent;
import com.obmevio.android.event.ShareClickListener;
import com.obmevio.android.record.service.ScreenRecordService;
import com.obmevio.android.utility.FileUtils;
import com.obmevio.android.utility.InputPermissionUtils;
import com.obmevio.android.utility.StringUtils;
import com.obmevio.android.widget.model.FloatGravity;

import java.util.List;

import okhttp3.Request;

public class WGSDK {
    public static final String TAG = "WGSDK";
    /**
     * Replaced by each init; get throws until the first init.
     */
    private static WGSDK instance;
    private Activity activity;
    private String gameCode = "";
    private String gameSecret = "";
    private SdkViewController controller;
    private BindAccountListener bindAccountListener;
    private UserContext userContext;
    private RequestCache cacheManager;
    /**
     * Sends a LoginContinueEvent when it ends; the controller's lifecycle handlers start and stop
     * it.
     */
    private SimpleTimer loginContinueTimer;
    /**
     * Sent with the login-continue event; stays empty until setServerCodeOfLoginContinue is
     * called.
     */
    private String loginContinueServerCode = "";
    private EventCallback loginContinueCallback;
    /**
     * Per-item flags from the settings response, read by isEnable; null until that response
     * arrives.
     */
    private List<Integer> menu;
    /**
     * Held between openImagePicker and the picker's result, then passed on to shareMedia.
     */
    private FacebookCallback<Sharer.Result> shareCallback;
    private String publicKey;
    /**
     * Copied into the screen capture result as EXTRA_VIDEO_FORMAT for the recording service.
     */
    private int videoFormat = 0;
    private String facebookShareUrl;
    private boolean enableLog = false;
    /**
     * Set by setOnRequestListener; logRequest and logResponse do nothing while it is null.
     */
    private Handler requestHandler;
    /**
     * Set by startRecording and cleared by stopScreenRecording; while true, startScreenRecording
     * acts as a stop.
     */
    private boolean isRecording;

    private WGSDK(Activity activity, String gameCode, String gameSecret) {
        // Arguments are checked before the activity, so an empty code or secret gives
        // IllegalArgumentException even when activity is also null.
        if (TextUtils.isEmpty(gameCode) || TextUtils.isEmpty(gameSecret)) {
            throw new IllegalArgumentException("WGSDK require args to run");
        }

        if (activity == null) {
            throw new NullPointerException("WGSDK require context to run");
        }

        Log.d(TAG, "version 2.2.0");

        this.activity = activity;
        this.gameCode = gameCode;
        this.gameSecret = gameSecret;

        // The user context and cache get the application context, which outlives the activity.
        userContext = new UserContext(activity.getApplicationContext());
        cacheManager = new RequestCache(activity.getApplicationContext());

        FacebookSdk.sdkInitialize(activity.getApplicationContext());

        // The controller adds the proxy fragment from which the permission, share and recording
        // requests below are started.
        controller = new SdkViewController(activity);

        loginContinueTimer = new SimpleTimer(600L);
        loginContinueTimer.setOnEndListener(new SimpleTimer.OnEndListener() {
            @Override
            public void onEnd() {
                // The date is captured once, so the same string is sent and, on success, saved to
                // the user context.
                final String date = StringUtils.DATE_FORMAT.format(System.currentTimeMillis());

                new LoginContinueEvent(loginContinueServerCode, date)
                        .execute(new EventCallback() {
                            @Override
                            public void onEventResponse(EventError error) {
                                // Only a successful event updates the stored date; the callback
                                // hears both outcomes, with error null on success.
                                if (error == null) {
                                    userContext.setLoginContinue(date);
                                }
                                if (loginContinueCallback != null) {
                                    loginContinueCallback.onEventResponse(error);
                                }
                            }
                        });
            }
        });

        // Asynchronous: the menu, the log flag and the API URLs keep their defaults until the
        // response arrives.
        loadCdnSettings();
    }

    @SuppressLint("NewApi")
    private void startRecording(Intent data) {
        Intent service = new Intent(activity, ScreenRecordService.class);
        // The format travels inside the capture result, and all of that result's extras are copied
        // onto the service intent, so the service gets both from one intent.
        data.putExtra("EXTRA_VIDEO_FORMAT", videoFormat);

        service.putExtras(data);
        activity.startService(service);

        // Closes the panel and shows the ball once recording starts.
        clearFragmentsQuickly();

        isRecording = true;
        Log.d(TAG, "Start Screen Recording");
    }

    private void stopScreenRecording() {
        activity.stopService(new Intent(activity, ScreenRecordService.class));
        isRecording = false;
    }

    public void clearFragmentsQuickly() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry at once, before
        // the panel is detached.
        activity.getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        controller.removeMainView();
        controller.showFloatButton();
    }

    private void loadCdnSettings() {
        String sdkVersion = "2.2.0";
        ApiClient.getInstance().getCdnService().getVersionConfig(gameCode, sdkVersion).enqueue(new ApiCallback<CdnResponse>() {
            @Override
            public void onSuccess(CdnResponse response) {
                menu = response.getMenu();
                // Test URLs are used only when env equals the hash built in isDebugEnv.
                if (response.getEnv() != null && isDebugEnv(response.getEnv())) {
                    ApiClient.getInstance().useTestUrls();
                    Log.d(TAG, "use debug mode");
                }
                userContext.clearRoleIdMapIfOlder(response.getCache().getRoleIdMap());
                // A purchase stamp newer than the last purchase time in the user context clears
                // the request cache.
                if (response.getCache().getPurchase() > userContext.getLastPurchaseTime()) {
                    clearCache();
                }

                enableLog = response.isLog();
            }

            @Override
            public void onFailed(EventError error) {
                // Only logged; menu stays null, so isEnable reports every item as enabled.
                Log.e(TAG, "Settings of gameCode not found.");
            }
        });
    }

    private boolean isDebugEnv(String env) {
        // Hashes the SDK version, the game secret and a suffix joined by dots; with a secret of
        // abc the hashed input is 2.2.0.abc.dev.
        return StringUtils.md5("2.2.0." + gameSecret + ".dev").equals(env);
    }

    public static WGSDK get() {
        // init must run first; until then every call through get throws.
        if (instance == null) {
            throw new NullPointerException("WGSDK need init");
        }
        return instance;
    }

    public static WGSDK init(Activity activity, String gameCode, String gameSecret) {
        // Each call builds a fresh instance. Its controller registers another lifecycle callback,
        // dropped when its activity is destroyed, and adds another "proxy" fragment.
        instance = new WGSDK(activity, gameCode, gameSecret);
        return instance;
    }

    public boolean isEnable(int item) {
        // An item is on when there is no menu, when the menu is too short to reach it, or when its
        // flag is 1; for a menu of [1, 0], item 0 is on, item 1 off and item 5 on.
        return menu == null || menu.size() <= item || menu.get(item) == 1;
    }

    public CallbackManager getCallbackManager() {
        return controller.getCallbackManager();
    }

    public void setBindAccountListener(BindAccountListener bindAccountListener) {
        this.bindAccountListener = bindAccountListener;
    }

    public void setShareClickListener(ShareClickListener listener) {
        controller.setShareClickListener(listener);
    }

    public void share(ShareContent content, FacebookCallback<Sharer.Result> callback) {
        // A null content opens the picker instead, and the callback is kept until the picked files
        // come back.
        if (content == null) {
            shareCallback = callback;
            openImagePicker();
        } else {
            controller.shareContent(content, callback);
        }
    }

    public void shareMedia(Uri[] uriArray, FacebookCallback<Sharer.Result> callback) {
        // As in share, nothing to share means the picker opens first.
        if (uriArray == null || uriArray.length == 0) {
            shareCallback = callback;
            openImagePicker();
            return;
        }

        ShareMediaContent.Builder builder = new ShareMediaContent.Builder();

        for (Uri uri : uriArray) {
            String mimeType;
            // A file URI has no content-resolver type, so its type comes from the file extension;
            // other URIs ask the content resolver.
            if (uri.getScheme().equals("file")) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                mimeType = mime.getMimeTypeFromExtension(FileUtils.getFileExtension(uri.getLastPathSegment()));
            } else {
                mimeType = activity.getContentResolver().getType(uri);
            }

            // Items whose type can't be found are skipped, so the built content holds only
            // recognized items.
            if (mimeType == null) {
                Log.e(TAG, "choose media type failed");
                continue;
            }

            // Matched by substring, so video/mp4 becomes a ShareVideo and image/png a SharePhoto;
            // any other type is logged and skipped.
            if (mimeType.contains("video")) {
                builder.addMedium(new ShareVideo.Builder().setLocalUrl(uri).build());
            } else if (mimeType.contains("image")) {
                builder.addMedium(new SharePhoto.Builder().setImageUrl(uri).build());
            } else {
                Log.e(TAG, "choose media type failed: " + mimeType);
            }
        }

        controller.shareContent(builder.build(), callback);
    }

    public void shareLink(Uri uri, FacebookCallback<Sharer.Result> callback) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(uri)
                .build();
        controller.shareContent(content, callback);
    }

    void showShareDialog() {
        controller.showShareDialog();
    }

    public void querySkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        controller.querySkuDetailsAsync(itemType, skuList, listener);
    }

    public void setPurchaseCallback(BillingManager.PurchaseCallback purchaseCallback) {
        controller.setPurchaseCallback(purchaseCallback);
    }

    public void initialPurchaseFlow(String serverCode, String roleId, String gameItem, String skuId) {
        // Defaults the SKU type to in-app products.
        initialPurchaseFlow(serverCode, roleId, gameItem, skuId, BillingClient.SkuType.INAPP);
    }

    public void initialPurchaseFlow(String serverCode, String roleId, String gameItem, String skuId, String skuType) {
        controller.initialPurchaseFlow(serverCode, roleId, gameItem, skuId, skuType);
    }

    public void setGuestLoginClickListener(GuestLoginClickListener listener) {
        controller.setGuestLoginClickListener(listener);
    }

    public void clickGuestLogin() {
        controller.clickGuestLogin();
    }

    public boolean hasGuestLoginClickListener() {
        return controller.hasGuestLoginClickListener();
    }

    public void login(String bgImage, int requestCode) {
        login(bgImage, requestCode, "", "");
    }

    public void login(String bgImage, int requestCode, String account, String passwordMd5) {
        Intent intent = new Intent(activity, WGLoginActivity.class);
        intent.putExtra("background", bgImage);
        intent.putExtra("account", account);
        intent.putExtra("password", passwordMd5);

        // The login result comes back to the host activity's onActivityResult under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    public void toServerCode(final String gameRealm, final String wgId, final ApiCallback<String> callback) {
        // With no wgId the realm itself is returned, synchronously and without a request.
        if (TextUtils.isEmpty(wgId)) {
            callback.onSuccess(gameRealm);
            return;
        }

        // Server codes are cached per realm and wgId pair in the user context; a hit answers
        // synchronously, a miss asks the server.
        final Pair<String, String> key = new Pair<>(gameRealm, wgId);
        if (userContext.getRoleIdMap().containsKey(key)) {
            Log.d(TAG, "toServerCode containsKey");
            callback.onSuccess(userContext.getRoleIdMap().get(key));
        } else {
            ApiCallback roleCallback = new ApiCallback<ApiResponse>() {
                @Override
                public void onSuccess(ApiResponse result) {
                    // A delivered response can still report failure, which becomes an EventError
                    // with the response message; only successes are cached.
                    if (result.isSuccess()) {
                        String serverCode = result.getData().getServerCode();
                        userContext.putRoleId(key, serverCode);
                        Log.d(TAG, "toServerCode getKey");
                        callback.onSuccess(serverCode);
                    } else {
                        callback.onFailed(new EventError(result.getMessage()));
                    }
                }

                @Override
                public void onFailed(EventError error) {
                    callback.onFailed(error);
                }
            };
            // Guest and member sessions use different endpoints with the same arguments.
            if (userContext.isGuest()) {
                ApiClient.getInstance().getMainService().getGuestServerCode("", gameRealm, wgId).enqueue(roleCallback);
            } else {
                ApiClient.getInstance().getMainService().getMemberServerCode("", gameRealm, wgId).enqueue(roleCallback);
            }
        }
    }

    public void addWidget() {
        // The overloads default to CENTER_LEFT and a size ratio of 12.
        addWidget(FloatGravity.CENTER_LEFT);
    }

    public void addWidget(String positionGravity) {
        addWidget(positionGravity, 12);
    }

    public void addWidget(int sizeRatio) {
        addWidget(FloatGravity.CENTER_LEFT, sizeRatio);
    }

    public void addWidget(String positionGravity, int sizeRatio) {
        // The size first: the gravity places the ball by its size.
        controller.setWidgetRatio(sizeRatio);
        controller.setWidgetGravity(positionGravity);
        controller.showFloatButton();
    }

    public void removeWidget() {
        // Only hides the ball; addWidget shows it again.
        controller.hideFloatButton();
    }

    public void clearCache() {
        cacheManager.clear();
    }

    public void storeCache(Request request) {
        cacheManager.store(request);
    }

    public void deleteCache(final Object tag) {
        cacheManager.removeEntry(tag);
    }

    public void loadCache() {
        // Called on each resume of the activity.
        cacheManager.scheduleRetry();
    }

    public void startLoginContinueTimer() {
        // The timer starts only when the user context says a login-continue is due.
        if (userContext.needsLoginContinue()) {
            loginContinueTimer.start();
        }
    }

    public void stopLoginContinueTimer() {
        loginContinueTimer.stop();
    }

    public void setOnTickListener(SimpleTimer.OnTickListener listener) {
        loginContinueTimer.setOnTickListener(listener);
    }

    public void setFacebookShareUrl(String url) {
        facebookShareUrl = url;
    }

    public void setServerCodeOfLoginContinue(String serverCode) {
        loginContinueServerCode = serverCode;
    }

    public void setLoginContinueCallback(EventCallback callback) {
        loginContinueCallback = callback;
    }

    public void setLoginContinue(long limit) {
        // The limit is handed to the timer as its finish seconds.
        loginContinueTimer.setFinishSeconds(limit);
    }

    public void startScreenRecording() {
        // Acts as a toggle: a call while recording stops the service and returns.
        if (isRecording) {
            stopScreenRecording();
            return;
        }

        // Requests start from the proxy fragment, so their results reach onActivityResult and
        // onRequestPermissionsResult here without the host activity forwarding them.
        Fragment fragment = controller.findProxyFragment();

        if (hasOverlayPermission()) {
            // Continues only when requestPermissions returns true; otherwise
            // onRequestPermissionsResult calls this method again once every permission is granted.
            if (InputPermissionUtils.requestPermissions(activity, fragment, ActivityResultFragment.REQUEST_CODE_RECORD_AUDIO)) {
                // MediaProjectionManager needs API 21; on older devices a toast is shown instead.
                if (Build.VERSION.SDK_INT >= 21) {
                    MediaProjectionManager projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    fragment.startActivityForResult(projectionManager.createScreenCaptureIntent(), ActivityResultFragment.REQUEST_MEDIA_PROJECTION);
                } else {
                    Toast.makeText(activity, "SDK version doesn't support!", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Opens the overlay settings screen for this package; its result comes back under
            // REQUEST_MANAGE_OVERLAY_PERMISSION.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
            fragment.startActivityForResult(intent, ActivityResultFragment.REQUEST_MANAGE_OVERLAY_PERMISSION);
        }
    }

    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches are tried in order; codes that match none, including Facebook dialog results,
        // go to the shared CallbackManager.
        if (requestCode == ActivityResultFragment.REQUEST_MEDIA_PROJECTION && resultCode == Activity.RESULT_OK) {
            startRecording(data);
        } else if (requestCode == ActivityResultFragment.REQUEST_MANAGE_OVERLAY_PERMISSION && hasOverlayPermission()) {
            startScreenRecording();
        } else if (requestCode == ActivityResultFragment.REQUEST_FILE_SHARE && resultCode == Activity.RESULT_OK) {
            ClipData clipData = null;
            // getClipData needs API 16; on older devices only getData is used.
            if (Build.VERSION.SDK_INT >= 16) {
                clipData = data.getClipData();
            }

            // Several picks arrive as clip data items; a single pick may come only through
            // getData.
            if (clipData != null && clipData.getItemCount() > 0) {
                Uri[] uris = new Uri[clipData.getItemCount()];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = clipData.getItemAt(i).getUri();
                }
                shareMedia(uris, shareCallback);
            } else {
                shareMedia(new Uri[]{data.getData()}, shareCallback);
            }
        } else {
            controller.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // A denial ends the recording flow without any message.
        if (requestCode == ActivityResultFragment.REQUEST_CODE_RECORD_AUDIO) {
            if (InputPermissionUtils.allGranted(grantResults)) {
                startScreenRecording();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private boolean hasOverlayPermission() {
        // Below API 23 there is no runtime overlay permission, so it counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);
    }

    public String getGameCode() {
        return gameCode;
    }

    public String getGameSecret() {
        return gameSecret;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public void notify(String oldAccount, String account, String accountToken) {
        // Forwards an account binding to the listener set by setBindAccountListener, if any.
        if (bindAccountListener != null) {
            bindAccountListener.onBindAccount(oldAccount, account, accountToken);
        }
    }

    public void logout() {
        userContext.logout();
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPublicKey() {
        return this.publicKey;
    }

    public void setVideoFormat(int videoFormat) {
        this.videoFormat = videoFormat;
    }

    private void openImagePicker() {
        final Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("image/*");
        getContentIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        getContentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        getContentIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});

        Fragment fragment = controller.findProxyFragment();

        Intent chooserIntent = Intent.createChooser(getContentIntent, null);
        // The result returns through the proxy fragment under REQUEST_FILE_SHARE.
        fragment.startActivityForResult(chooserIntent, ActivityResultFragment.REQUEST_FILE_SHARE);
    }

    @Deprecated
    public void setEnableLog(boolean enableLog) {}

    public boolean isEnableLog() {
        return enableLog;
    }

    public String getFacebookShareUrl() {
        return facebookShareUrl;
    }

    public void setOnRequestListener(OnRequestListener listener) {
        // The Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one, and the listener runs on that thread.
        requestHandler = new RequestLogHandler(listener);
    }

    public void logEvent(AppEvent event, EventCallback callback) {
        event.execute(callback);
    }

    public void logRequest(String request) {
        if (requestHandler != null) {
            // May be called from any thread; the message is delivered on the handler's thread.
            Message message = requestHandler.obtainMessage(RequestLogHandler.REQUEST_LOG, request);
            requestHandler.sendMessage(message);
        }
    }

    public void logResponse(String response) {
        if (requestHandler != null) {
            Message message = requestHandler.obtainMessage(RequestLogHandler.RESPONSE_LOG, response);
            requestHandler.sendMessage(message);
        }
    }

    private static class RequestLogHandler extends Handler {
        static final int REQUEST_LOG = 0;
        static final int RESPONSE_LOG = 1;
        private OnRequestListener listener;

        RequestLogHandler(OnRequestListener listener) {
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            if (listener != null) {
                // Requests and responses are told apart by msg.what; other codes are ignored.
                switch (msg.what) {
                    case REQUEST_LOG:
                        listener.onRequest((String) msg.obj);
                        break;
                    case RESPONSE_LOG:
                        listener.onResponse((String) msg.obj);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
