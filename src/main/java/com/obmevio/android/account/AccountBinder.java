package com.obmevio.android.account;

import android.util.Log;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.response.ResponseData;
import com.obmevio.android.api.services.ApiClient;
import com.obmevio.android.auth.model.AccountType;
import com.obmevio.android.call.adapter.ApiCallback;
import com.obmevio.android.event.EventError;
import com.obmevio.android.utility.StringUtils;
import com.obmevio.android.widget.model.LoginAccount;
import com.obmevio.android.widget.view.HidableBallControl;

/**
 * Binds a LoginAccount as a ObmeVio account. A third-party user needs one bind call with the zone
 * and phone verified before. Otherwise the account's state drives a chain of requests, one per
 * state, until Done.
 */
public class AccountBinder {
    private HidableBallControl view;

    public AccountBinder(HidableBallControl view) {
        this.view = view;
    }

    /**
     * The account's state is read as-is. Binding an account again resumes from whatever step it
     * last reached.
     */
    public void bind(final LoginAccount account) {
        this.accountModel = account;

        this.view.showLoading();

        if (WGSDK.get().getUserContext().isThirdParty()) {
            ApiClient.getInstance().getMainService().bindThirdPartyAccount("", account.getUserName(), account.getPasswordHash(),
                    WGSDK.get().getUserContext().getZone(), WGSDK.get().getUserContext().getPhone())
                    .enqueue(thirdPartyCallback);
        } else {
            this.requestBinding();
        }
    }

    /**
     * Sends the request for the current state. The Freeze step authenticates with the MD5 of the
     * stored recover code. Any other state sends nothing.
     */
    private void requestBinding() {
        switch (this.accountModel.getState()) {
            case New:
                ApiClient.getInstance().getMainService()
                        .registerPlatform(this.accountModel.getUserName(), this.accountModel.getPasswordHash())
                        .enqueue(stepCallback);
                break;
            case Old:
                ApiClient.getInstance().getGuestService().bindAccount(this.accountModel.getUserId(),
                        this.accountModel.getUserName(), this.accountModel.getPasswordHash())
                        .enqueue(stepCallback);
                break;
            case Freeze:
                ApiClient.getInstance().getGuestService().freeze(this.accountModel.getUserId(),
                        StringUtils.md5(WGSDK.get().getUserContext().getPassword()))
                        .enqueue(stepCallback);
                break;
            default:
                break;
        }
    }

    private LoginAccount accountModel;
    private ApiResponse lastResponse;

    private ApiCallback<ApiResponse> thirdPartyCallback = new ApiCallback<ApiResponse>() {

        @Override
        public void onSuccess(ApiResponse response) {
            // Third-party path: only the saved account changes here, while the tokens stay as they
            // were.
            view.showBindSuccess();

            WGSDK.get().getUserContext().setLoginInfo(AccountType.ObmeVio, accountModel.getUserName(), accountModel.getPasswordHash());

            view.goBack();
            view.goBack();
            view.goBack();
        }

        @Override
        public void onFailed(EventError error) {
            // Nothing is saved on failure and the error message goes to the view.
            view.showMessage(error.getMessage());
        }
    };

    private ApiCallback<ApiResponse> stepCallback = new ApiCallback<ApiResponse>() {
        @Override
        public void onSuccess(ApiResponse response) {
            // The state is advanced only on success. A failed step therefore keeps its state and
            // is sent again by the next bind.
            // The reply to the Old step (the guest's bind) carries the account's tokens. Done
            // relies on it, whether it follows Freeze or, with a guest login click listener, Old.
            if (accountModel.getState() == LoginAccount.State.Old) {
                lastResponse = response;
            }
            accountModel.advanceState();

            switch (accountModel.getState()) {
                case Done:
                    ResponseData data = lastResponse.getData();

                    Log.d(WGSDK.TAG, "notify account success with old id: " + accountModel.getUserId() + " and new id: " + data.getPlatformUid());

                    // Tokens and platform uid come from the response kept at Old, not from the
                    // Freeze request's own reply.
                    WGSDK.get().getUserContext()
                           .setAccessToken(data.getAccessToken(), data.getRefreshToken(), data.getAccessTokenExpired())
                           .setLoginInfo(AccountType.ObmeVio, accountModel.getUserName(), accountModel.getPasswordHash());

                    // Reports the guest user id together with the new platform uid.
                    WGSDK.get().notify(accountModel.getUserId(), data.getPlatformUid(), data.getAccessToken());

                    view.showBindSuccess();

                    view.goBack();
                    view.goBack();
                    break;
                default:
                    // Any other state sends the request for that state and waits for the next
                    // reply.
                    requestBinding();
                    break;
            }
        }

        @Override
        public void onFailed(EventError error) {
            view.showMessage(error.getMessage());
        }
    };
}
