// Stand-in for Google Play's billing client: hears a purchase flow's result (purchases null unless OK).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
