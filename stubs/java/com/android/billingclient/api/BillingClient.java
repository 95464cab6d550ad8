// Stand-in for Google Play's billing client (com.android.billingclient, the int response code era).
// There is no store here, so it answers unpaid: a purchase flow ends in USER_CANCELED, no purchase
// is owned and no product is known. Only a test in this package can make it answer paid, through
// the package-visible list "paid"; main code never fills it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingClient {
    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    /**
     * Test seam: purchases the store counts as paid and owned until consumed. A flow for a sku
     * listed here yields its purchase, and queryPurchases reports them all.
     */
    static final List<Purchase> paid = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    // Answers are posted to the main thread, as from the store's service.
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        final List<Purchase> bought = new ArrayList<>();
        for (Purchase purchase : paid) {
            if (purchase.getSku().equals(params.getSku())) {
                bought.add(purchase);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bought.isEmpty()) {
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                } else {
                    listener.onPurchasesUpdated(BillingResponse.OK, bought);
                }
            }
        });
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(paid));
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        int code = ready ? BillingResponse.ITEM_NOT_OWNED : BillingResponse.SERVICE_DISCONNECTED;
        for (Iterator<Purchase> it = paid.iterator(); ready && it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(purchaseToken)) {
                it.remove();
                code = BillingResponse.OK;
            }
        }
        final int responseCode = code;
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final int code = ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                detailsListener.onSkuDetailsResponse(code, new ArrayList<SkuDetails>());
            }
        });
    }
}
