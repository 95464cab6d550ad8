/*
 * Drives the SDK's in-app billing flow through the PaidStore test store and the ApiServer test
 * server: a purchase must be paid in the store, sent to the payment endpoint, then consumed.
 * loggedIn resets the store, starts and logs in the host and installs a purchase callback that
 * writes every outcome as a string into heard, so tests wait on heard's size and compare its
 * entries. lastPurchase reads the newest payment the server recorded.
 */
package com.obmevio.android.billing;

import static com.obmevio.android.SdkHost.api;
import static com.obmevio.android.SdkHost.await;
import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.PaidStore;
import com.android.billingclient.api.Purchase;
import com.obmevio.android.SdkHost;
import com.obmevio.android.WGSDK;
import com.obmevio.android.event.EventError;
import com.obmevio.pilicb.and.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Success is written as "paid <sku>", failure as "<code> <error code>", with the error part
     * empty when no EventError comes.
     */
    private final List<String> heard = new ArrayList<>();
    private ActivityController<AppActivity> host;

    private void loggedIn() {
        // Purchases left in the store from earlier runs would upset the owned counts asserted
        // later.
        PaidStore.clear();
        host = SdkHost.start();
        SdkHost.login(host.get());
        WGSDK.get().setPurchaseCallback(new BillingManager.PurchaseCallback() {
            public void onPurchaseSuccess(Purchase p) {
                heard.add("paid " + p.getSku());
            }

            public void onPurchaseFailed(int code, EventError e) {
                heard.add(code + " " + (e == null ? "" : e.getErrorCode()));
            }
        });
    }

    private ApiServer.Purchase lastPurchase() {
        return api.purchases.get(api.purchases.size() - 1);
    }

    @Test
    public void unpaidFlowFailsAndPaidPurchaseIsSentThenConsumed() throws Exception {
        loggedIn();
        // Holds the response code plus the list size; -1 means the query callback never ran.
        int[] details = {-1};
        WGSDK.get().querySkuDetailsAsync("inapp", Collections.singletonList("gem"), (code, list) -> details[0] = code + list.size());
        // Nothing has been paid for "gem", so the flow fails with code 1 and no EventError, giving
        // "1 ".
        WGSDK.get().initialPurchaseFlow("s1", "", "Gem pack", "gem");
        await(() -> heard.size() == 1);
        assertEquals("1 ", heard.get(0));
        assertEquals(0, details[0]);

        // Realm g1 with role r1 maps to server code s5, which the recorded payment must carry.
        api.serverCodes.put("g1/r1", "s5");
        PaidStore.pay("gem", "t1");
        WGSDK.get().initialPurchaseFlow("g1", "r1", "Gem pack", "gem");
        await(() -> heard.size() == 2);
        assertEquals("paid gem", heard.get(1));
        // Token t1 comes back as order id o-t1, and the role name and product id are passed
        // through as given to the flow.
        assertEquals("s5 Gem pack gem o-t1", lastPurchase().serverCode() + " " + lastPurchase().roleName() + " " + lastPurchase().productId() + " " + lastPurchase().orderId());
        // Consumption follows the success report, so it is awaited.
        await(() -> PaidStore.owned() == 0);
    }

    @Test
    public void refusedPurchaseStaysOwnedAndIsSentAgainOnNextStartUnlessAlreadyRecorded() throws Exception {
        loggedIn();
        api.failures.put("payment/google", ApiServer.PURCHASE_INVALID);
        PaidStore.pay("gem", "t2");
        WGSDK.get().initialPurchaseFlow("s1", "", "Gem pack", "gem");
        await(() -> heard.size() == 1);
        // A refused payment reports code 0 with the server's error code, and the purchase is not
        // consumed.
        assertEquals("0 1363", heard.get(0));
        assertEquals(1, PaidStore.owned());

        api.failures.clear();
        // Restarting the activity sends the still-owned purchase again; with failures cleared it
        // is accepted under server code s1 and then consumed.
        host.pause().stop().start();
        await(() -> heard.size() == 2);
        assertEquals("paid gem", heard.get(1));
        assertEquals("s1", lastPurchase().serverCode());
        await(() -> PaidStore.owned() == 0);

        // When the server answers PURCHASE_DONE, the callback still hears a failure, yet the
        // purchase is consumed rather than kept for the next start.
        api.failures.put("payment/google", ApiServer.PURCHASE_DONE);
        PaidStore.pay("gem", "t3");
        WGSDK.get().initialPurchaseFlow("s1", "", "Gem pack", "gem");
        await(() -> heard.size() == 3);
        assertEquals("0 1357", heard.get(2));
        await(() -> PaidStore.owned() == 0);
    }
}
