/*
 * Forwards a Google Play purchase to the payment service. execute keeps the EventCallback and
 * resolves the server code through WGSDK.toServerCode. It then sends the purchase JSON and
 * signature with the role name, using this object as the callback. Success reaches the
 * EventCallback as null and any failure as its EventError.
 */
package com.obmevio.android.event;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ApiClient;
import com.obmevio.android.call.adapter.ApiCallback;

public class PayEvent implements AppEvent, ApiCallback<ApiResponse> {
    private String serverCode;
    private String roleName;
    private String purchaseJson;
    private String signature;
    private EventCallback callback;
    private String roleId;

    public PayEvent(String serverCode, String roleName, String purchaseJson, String signature) {
        this(serverCode, roleName, purchaseJson, signature, "");
    }

    public PayEvent(String serverCode, String roleName, String purchaseJson, String signature, String roleId) {
        this.serverCode = serverCode;
        this.roleName = roleName;
        this.purchaseJson = purchaseJson;
        this.signature = signature;
        this.roleId = roleId;
    }

    @Override
    public void execute(EventCallback eventCallback) {
        this.callback = eventCallback;

        WGSDK.get().toServerCode(this.serverCode, this.roleId, new ApiCallback<String>() {
            @Override
            public void onSuccess(String value) {
                // The purchase time is recorded after the server code resolves but before the
                // payment request is sent, so it is updated even when that request fails.
                WGSDK.get().getUserContext().updatePurchaseTime();

                ApiClient apiClient = ApiClient.getInstance();
                apiClient.getPaymentService().payWithGoogle("", value,
                        roleName, "", purchaseJson, signature).enqueue(PayEvent.this);
            }

            @Override
            public void onFailed(EventError error) {
                PayEvent.this.onFailed(error);
            }
        });
    }

    @Override
    public void onSuccess(ApiResponse response) {
        // The callback is set only by execute, so execute must run before any result arrives.
        this.callback.onEventResponse(null);
    }

    @Override
    public void onFailed(EventError error) {
        this.callback.onEventResponse(error);
    }
}
