// Stand-in for Google Play's billing client: hears the connection's setup result.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);
}
