/*
 * Owns the SDK's on-screen parts for one activity: a floating ball, a full-screen panel, alert
 * dialogs, Facebook share dialogs and, when the billing library is on the classpath, a billing
 * manager. Tapping the ball hides it and lays the panel over the activity's content with the
 * widget list. Menu choices swap sub-screens into the panel's container on the back stack, and
 * closing or pressing back removes the panel and shows the ball. A fragment tagged "proxy" routes
 * the results of screens it launches to WGSDK. Lifecycle callbacks for this activity drive WGSDK's
 * login-continue timer, its request cache and purchase queries.
 */
package com.obmevio.android;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.obmevio.android.auth.model.AccountType;
import com.obmevio.android.billing.BillingManager;
import com.obmevio.android.event.GuestIdCallback;
import com.obmevio.android.event.GuestLoginClickListener;
import com.obmevio.android.event.ShareClickListener;
import com.obmevio.android.question.AccountInfoFragment;
import com.obmevio.android.ui.fragment.InfoFragment;
import com.obmevio.android.question.PaymentFragment;
import com.obmevio.android.question.QuestionFragment;
import com.obmevio.android.question.WidgetListFragment;
import com.obmevio.android.utility.DialogHelper;
import com.obmevio.android.widget.view.FloatingBall;

import java.util.List;

/**
 * Acts as the panel's own key and touch listener, and as the GuestIdCallback handed to the
 * guest-login listener.
 */
final class SdkViewController implements View.OnKeyListener, View.OnTouchListener, GuestIdCallback {
    private Activity activity;
    private View mainView;
    private FloatingBall floatButton;
    private DialogHelper dialogHelper;
    private ShareClickListener shareListener;
    private GuestLoginClickListener guestLoginClickListener;
    /**
     * Shared with WGSDK, which feeds it every activity result it does not handle itself, so
     * callbacks registered on share dialogs here receive their outcomes.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();
    private BillingManager billingManager;

    SdkViewController(Activity activity) {
        this.activity = activity;
        // Registered on the application, so it hears about every activity; each handler compares
        // against this controller's activity before acting.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (SdkViewController.this.activity == activity) {
                    WGSDK.get().startLoginContinueTimer();
                    // 0 is the billing library's OK response code, so purchases are queried on
                    // each start only while the connection reports OK, and not at all when the
                    // billing library was absent.
                    if (billingManager != null && billingManager.getConnectionResponseCode() == 0) {
                        billingManager.queryPurchases();
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (SdkViewController.this.activity == activity) {
                    // Each resume calls WGSDK.loadCache, which asks the request cache to schedule
                    // a retry.
                    WGSDK.get().loadCache();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (SdkViewController.this.activity == activity) {
                    // Stops the timer that onActivityStarted may have started, so it does not run
                    // while the activity is stopped.
                    WGSDK.get().stopLoginContinueTimer();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (SdkViewController.this.activity == activity) {
                    // The callback goes with its activity, so a destroyed one is not kept
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    // The ball is removed and billing, when present, is torn down together with
                    // the activity.
                    floatButton.remove();
                    if (billingManager != null) {
                        billingManager.destroy();
                    }
                }
            }
        });
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a parent; showMainView attaches it later through addContentView.
        mainView = inflater.inflate(R.layout.layout_main, null);
        mainView.setOnKeyListener(this);
        mainView.setOnTouchListener(this);


        View floatBall = inflater.inflate(R.layout.layout_float_button, null);
        // TYPE_APPLICATION makes the ball an ordinary application window, which needs no overlay
        // permission.
        floatButton = new FloatingBall(floatBall, WindowManager.LayoutParams.TYPE_APPLICATION);
        floatButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFloatButton();
                showMainView();
            }
        });

        // Starts hidden; WGSDK.addWidget shows it.
        floatButton.hide();

        dialogHelper = new DialogHelper(activity);

        try {
            // Probes for the billing library at runtime; when it is absent the error is logged and
            // billingManager stays null, which the lifecycle handlers check for.
            Class.forName("com.android.billingclient.api.BillingClient");
            billingManager = new BillingManager(activity);
        } catch (ClassNotFoundException e) {
            Log.e(WGSDK.TAG, "Not support Billing Client.");
        }


        // Found again by its tag in findProxyFragment. commit is asynchronous, so that lookup
        // finds the fragment only after this transaction has run.
        activity.getFragmentManager().beginTransaction()
                .add(new ActivityResultFragment(), "proxy")
                .commit();
    }

    void removeMainView() {
        // Does nothing when the panel is not attached, so callers can call it whether or not the
        // panel is up.
        if (mainView.getParent() != null) {
            ((ViewGroup) mainView.getParent()).removeView(mainView);
        }
    }

    void showMainView() {
        // Detaching first keeps a second tap from adding the same view twice, which addContentView
        // rejects for a view that already has a parent.
        removeMainView();
        WidgetListFragment fragment = new WidgetListFragment();
        fragment.setListener(cdnMenuCallback);

        // Focus lets onKey receive the back key while the panel is up.
        mainView.requestFocus();
        // FILL_PARENT is the older name for MATCH_PARENT, so the panel covers the whole content
        // area.
        activity.addContentView(mainView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));

        // The widget list is the panel's base screen and stays off the back stack, unlike the
        // sub-screens opened from it.
        replaceFragment(fragment, false);
    }

    void showFloatButton() {
        floatButton.show();
    }

    void hideFloatButton() {
        floatButton.hide();
    }

    void setShareClickListener(ShareClickListener listener) {
        shareListener = listener;
    }

    public void shareContent(ShareContent content, FacebookCallback<Sharer.Result> callback) {
        // Building the dialog on the proxy fragment routes its result through that fragment to
        // WGSDK.onActivityResult, which hands unhandled codes to callbackManager and so to
        // callback.
        ShareDialog dialog = new ShareDialog(findProxyFragment());
        dialog.registerCallback(callbackManager, callback);
        dialog.show(content);
    }

    void showShareDialog() {
        // The listener is only notified; the dialog below opens whether or not one is set, sharing
        // the URL set through WGSDK.setFacebookShareUrl.
        if (shareListener != null) {
            shareListener.onClick();
        }

        ShareDialog shareDialog = new ShareDialog(findProxyFragment());
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(WGSDK.get().getFacebookShareUrl()))
                .build();

        shareDialog.show(content);
    }

    void setWidgetGravity(String positionGravity) {
        floatButton.moveToGravity(positionGravity);
    }

    void setWidgetRatio(int ratio) {
        floatButton.setSizeRatio(ratio);
    }

    void querySkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        billingManager.querySkuDetailsAsync(itemType, skuList, listener);
    }

    void setPurchaseCallback(BillingManager.PurchaseCallback purchaseCallback) {
        billingManager.setPurchaseCallback(purchaseCallback);
    }

    void initialPurchaseFlow(String serverCode, String roleId, String gameItem, String skuId, String skuType) {
        billingManager.initiatePurchaseFlow(serverCode, roleId, gameItem, skuId, skuType);
    }

    void setGuestLoginClickListener(GuestLoginClickListener listener) {
        guestLoginClickListener = listener;
    }

    void clickGuestLogin() {
        if (guestLoginClickListener != null) {
            // Passes this controller as the GuestIdCallback, so the listener reports the guest id
            // back through setGuestId.
            guestLoginClickListener.onClick(this);
        }
    }

    boolean hasGuestLoginClickListener() {
        return guestLoginClickListener != null;
    }

    public void showAlert(String msg) {
        dialogHelper.showAlert(msg);
    }

    CallbackManager getCallbackManager() {
        return callbackManager;
    }

    @Override
    public void setGuestId(String guestId) {
        // Stores the id as a Guest login, with an empty string for the last argument.
        WGSDK.get().getUserContext().setLoginInfo(AccountType.Guest, guestId, "");
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // While a sub-screen is on the fragment back stack the key is left unhandled, so the
        // activity's back handling pops that screen instead of closing the panel.
        if (activity.getFragmentManager().getBackStackEntryCount() > 0) {
            return false;
        }
        // On the base screen every key is consumed, but only the release of back acts, so the
        // matching down event does nothing.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                removeMainView();
                floatButton.show();
            }
        }
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch on the panel so none reaches the activity's views beneath it.
        return true;
    }

    Fragment findProxyFragment() {
        return activity.getFragmentManager().findFragmentByTag("proxy");
    }

    private void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replaces whatever fragment sits in the panel's container view.
        transaction.replace(R.id.container, fragment);
        if (addToBackStack) {
            // Entries here make onKey defer to the activity, and WGSDK.clearFragmentsQuickly pops
            // them all at once.
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Receives the widget list's close and menu choices.
     */
    private WidgetListFragment.OnMenuListener cdnMenuCallback = new WidgetListFragment.OnMenuListener() {
        @Override
        public void onClose() {
            removeMainView();
            floatButton.show();
        }

        @Override
        public void onConfirm(int action) {
            // Action codes map to screens: -2 info, -1 question, 0 account info, 1 share, 2
            // payment; any other code is ignored.
            switch (action) {
                case -2:
                    replaceFragment(new InfoFragment(), true);
                    break;
                case -1: {
                    // unfreeze time is in seconds
                    if (System.currentTimeMillis() > WGSDK.get().getUserContext().getUnfreezeTime() * 1000L) {
                        replaceFragment(new QuestionFragment(), true);
                    } else {
                        showAlert("您剛才已提問成功，為避免重複提問造成客服處理延遲，敬請稍等3分鐘後再提問喔！");
                    }
                }
                break;
                case 0:
                    // The account screen needs a logged-in user; otherwise an alert is shown.
                    if (WGSDK.get().getUserContext().isLoggedIn()) {
                        replaceFragment(new AccountInfoFragment(), true);
                    } else {
                        showAlert("未登入帳號");
                    }
                    break;
                case 1:
                    // Goes through WGSDK, which calls back into showShareDialog on its controller.
                    WGSDK.get().showShareDialog();
                    break;
                case 2:
                    replaceFragment(new PaymentFragment(), true);
                    break;
                default:
                    break;
            }
        }
    };
}
