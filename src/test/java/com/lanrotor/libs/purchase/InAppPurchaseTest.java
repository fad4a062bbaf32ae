/*
 * Drives InAppPurchase end to end under Robolectric. AppActivity binds to an in-process billing
 * service when one is registered, and each test checks the callbacks recorded in
 * ShadowInAppPurchase.calls. Queries and consumes finish on worker threads and post back to the
 * main looper, so tests poll with await. The paid field decides whether the simulated purchase
 * screen reports success.
 */
package com.lanrotor.libs.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.example.android.IabResult;

import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    boolean paid;
    StandInBillingService billing = new StandInBillingService() {
        @Override
        protected boolean paid() { return paid; }
    };
    /**
     * Static and shared by every test, hence cleared in launch.
     */
    List<String> calls = ShadowInAppPurchase.calls;

    void launch(boolean withBilling) {
        calls.clear();
        ShadowLog.stream = System.out;
        billing.addProduct("gem", "Gem", "A gem", "$1");
        billing.addProduct("coin", "Coin", "A coin", "$2");
        if (withBilling) billing.register();
        Robolectric.buildActivity(AppActivity.class).setup();
        // Runs pending main-looper work, such as the connection callback that finishes setup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> await(int n) {
        // Up to 100 rounds of 20 ms, about two seconds, then returns whatever arrived, even if
        // fewer than n entries.
        for (int i = 0; i < 100 && calls.size() < n; i++) {
            LockSupport.parkNanos(20_000_000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return calls;
    }

    void buy(boolean paid) {
        this.paid = paid;
        InAppPurchase.requestPurchasing("gem");
        billing.answerPurchase(AppActivity.getActivity());
    }

    @Test
    public void start() {
        launch(true);
        assertEquals("Billing setup: IabResult: OK", ShadowLog.getLogsForTag("AppActivity").get(0).msg);
    }

    @Test
    public void jobsFailWithoutBillingService() {
        launch(false);
        InAppPurchase.getProductList("gem");
        InAppPurchase.requestConsume("gem");
        // Waits for two entries but expects one, so this also checks that getProductList records
        // nothing without a service.
        assertEquals(List.of("[inAppPurchaseConsumedCallback, 3, gem]"), await(2));
    }

    @Test
    public void productList() {
        launch(true);
        InAppPurchase.getProductList("gem,coin,unknown,");
        // Only catalogue products appear, in the order requested; unknown and empty entries are
        // dropped.
        assertEquals(List.of("[inAppPurchaseListCallback, [[gem, Gem, A gem, $1], [coin, Coin, A coin, $2]]]"), await(1));
    }

    @Test
    public void purchase() {
        launch(true);
        InAppPurchase.requestPurchasing("gem");
        // A mismatched request code returns false and leaves the purchase pending, so the
        // following unpaid answer still completes it with status 3.
        assertTrue(!InAppPurchase.handleActivityResult(InAppPurchase.RC_REQUEST + 1, -1, null));
        billing.answerPurchase(AppActivity.getActivity());
        buy(true);
        // The gem is now owned, so the buy request is refused with response 7 and reported as
        // already owned.
        InAppPurchase.requestPurchasing("gem");
        Bundle owned = billing.getPurchases(3, "", "inapp", null);
        assertEquals(List.of("[inAppPurchaseCallback, 3, , , ]", "[inAppPurchaseCallback, 1, gem, "
                + owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(0) + ", "
                + owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0) + "]", "[inAppPurchaseAlreadyOwnedCallback, gem]"), calls);
    }

    @Test
    public void finishLastTransaction() {
        launch(true);
        buy(true);
        // Only one end callback is expected, so the second call records nothing. The later unpaid
        // buy reaches the purchase screen instead of reporting already owned, which shows the gem
        // was consumed.
        InAppPurchase.finishLastTransaction();
        InAppPurchase.finishLastTransaction();
        await(3);
        buy(false);
        assertEquals(List.of("[inAppPurchaseEndCallback]", "[inAppPurchaseCallback, 3, , , ]"), calls.subList(1, calls.size()));
    }

    @Test
    public void consume() {
        launch(true);
        buy(true);
        InAppPurchase.requestConsume("gem");
        await(2);
        // Nothing is owned any more, so this second consume reports status 3.
        InAppPurchase.requestConsume("gem");
        assertEquals(List.of("[inAppPurchaseConsumedCallback, 1, gem]", "[inAppPurchaseConsumedCallback, 3, gem]"), await(3).subList(1, 3));
    }

    @Test
    public void iabResultDescribesItsCode() {
        assertEquals("Item already owned", new IabResult(7, " ").getMessage());
        assertEquals("Boom (response: Error)", new IabResult(6, "Boom").getMessage());
        assertTrue(new IabResult(0, null).isSuccess() && new IabResult(1, null).isFailure() && new IabResult(-1, null).isFailure());
    }
}
