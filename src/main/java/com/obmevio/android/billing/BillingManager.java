package com.obmevio.android.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obmevio.android.WGSDK;
import com.obmevio.android.event.EventCallback;
import com.obmevio.android.event.EventError;
import com.obmevio.android.event.PayEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Connects the billing client for the host activity. Every purchase the client reports, from a
 * flow or from queryPurchases, is sent to the server with PayEvent and consumed once the server
 * accepts it. The PurchaseCallback hears the outcome.
 */
public class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener, ConsumeResponseListener {
    public interface PurchaseCallback {
        /**
         * The server accepted the purchase, and it is being consumed.
         */
        void onPurchaseSuccess(Purchase purchase);

        /**
         * responseCode is the billing client's. error is null unless the client reported the
         * purchase (OK) and the server refused it. One the server had already recorded (1357) is
         * consumed all the same.
         */
        void onPurchaseFailed(int responseCode, EventError error);
    }

    // The server's code for a purchase it has already recorded.
    private static final int PURCHASE_RECORDED = 1357;
    private Activity activity;
    private BillingClient billingClient;
    private PurchaseCallback purchaseCallback;
    // Stays -1 until the client answers the connection.
    private int connectionResponseCode = -1;
    // Server code, role id and game item of each sku's flow. Purchases with none are sent with
    // empty values.
    private Map<String, String[]> flowData = new HashMap<>();

    public BillingManager(Activity activity) {
        this.activity = activity;
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        billingClient.startConnection(this);
    }

    public int getConnectionResponseCode() {
        return connectionResponseCode;
    }

    public void setPurchaseCallback(PurchaseCallback purchaseCallback) {
        this.purchaseCallback = purchaseCallback;
    }

    public void initiatePurchaseFlow(String serverCode, String roleId, String gameItem, String skuId, String skuType) {
        flowData.put(skuId, new String[]{serverCode, roleId, gameItem});
        int responseCode = billingClient.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setSku(skuId).setType(skuType).build());
        if (responseCode != BillingClient.BillingResponse.OK) {
            onPurchasesUpdated(responseCode, null);
        }
    }

    public void queryPurchases() {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
            for (Purchase purchase : result.getPurchasesList()) {
                sendPurchase(purchase);
            }
        }
    }

    public void querySkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build(), listener);
    }

    public void destroy() {
        billingClient.endConnection();
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        connectionResponseCode = responseCode;
        // Purchases left from an earlier run are sent as soon as the client is connected.
        if (responseCode == BillingClient.BillingResponse.OK) {
            queryPurchases();
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                sendPurchase(purchase);
            }
        } else if (purchaseCallback != null) {
            purchaseCallback.onPurchaseFailed(responseCode, null);
        }
    }

    private void sendPurchase(final Purchase purchase) {
        String[] data = flowData.containsKey(purchase.getSku()) ? flowData.get(purchase.getSku()) : new String[]{"", "", ""};
        // The game item goes in the role name field of the payment.
        new PayEvent(data[0], data[2], purchase.getOriginalJson(), purchase.getSignature(), data[1]).execute(new EventCallback() {
            @Override
            public void onEventResponse(EventError error) {
                // A purchase the server already recorded (its consume did not go through before)
                // is consumed too, or it would stay owned and be sent again on every start.
                if (error == null || error.getErrorCode() == PURCHASE_RECORDED) {
                    flowData.remove(purchase.getSku());
                    billingClient.consumeAsync(purchase.getPurchaseToken(), BillingManager.this);
                }
                if (purchaseCallback == null) {
                    return;
                }
                if (error == null) {
                    purchaseCallback.onPurchaseSuccess(purchase);
                } else {
                    purchaseCallback.onPurchaseFailed(BillingClient.BillingResponse.OK, error);
                }
            }
        });
    }

    @Override
    public void onConsumeResponse(int responseCode, String purchaseToken) {
        Log.d(WGSDK.TAG, "consume " + purchaseToken + ": " + responseCode);
    }
}
