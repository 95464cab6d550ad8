package com.android.billingclient.api;

/** Test seam: makes the billing stand-in count a purchase as paid. */
public final class PaidStore {
    public static void pay(String sku, String token) throws Exception {
        BillingClient.paid.add(new Purchase("{\"orderId\":\"o-" + token + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}", "sig"));
    }

    public static void clear() {
        BillingClient.paid.clear();
    }

    public static int owned() {
        return BillingClient.paid.size();
    }
}
