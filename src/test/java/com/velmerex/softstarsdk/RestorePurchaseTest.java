/*
 * Tests restoring purchases and querying prices through the CheckPurchase and PaymentCurrency
 * services, against the PlayStore billing fake and GameServer. The kit only starts a service. run
 * then takes that start from Robolectric's queue, marks the service as running and runs
 * onStartCommand on it, as Android would. Results are read from the last Unity message of each
 * event through result. Each test's PlayStore holds only the products from offer or addProduct,
 * and the purchases added to it.
 */
package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class RestorePurchaseTest extends PaymentTestBase {
    /** Android runs the service the kit started (and lists it as running, which Ion checks before answering). */
    private <T extends Service> T run(Class<T> type) {
        Intent started = started(type);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = started.getComponent();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // startCommand is called with flags 0 and start id 1, the id a first start would get.
        return Robolectric.buildService(type, started).create().startCommand(0, 1).get();
    }

    private Intent started(Class<?> type) {
        Intent started;
        // Skips started services of other classes. If none matches, the queue runs out,
        // getNextStartedService returns null and the loop throws a NullPointerException.
        do started = shadowOf(app).getNextStartedService();
        while (started.getComponent() == null || !type.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    private void offer() {
        // The store product tst_gem_60 is priced in TWD. Its payment id is TST_G60.
        PlayStore.addProduct("tst_gem_60", BillingClient.ProductType.INAPP, "NT$60.00", "TWD");
    }

    /** A paid purchase whose order was never credited is credited once, consumed and reported; a repeat is refused. */
    @Test
    public void ownedPurchaseIsCreditedOnce() {
        signIn();
        offer();
        // Without a prepared purchase the buy is cancelled, but the order it made stays on the
        // server for the restore to credit.
        kit.sdk_buy("TST_G60");
        open(IngamePayment.class);
        waitUntil("the cancelled purchase", () -> received("PaymentEventResult"));
        // A paid purchase with token paid-1 is now owned in the store, as if paid outside the SDK.
        PlayStore.addOwnedPurchase("tst_gem_60", "paid-1", Purchase.PurchaseState.PURCHASED);

        kit.sdk_checkPurchased();
        CheckPurchase check = run(CheckPurchase.class);
        waitUntil("the restore", () -> received("CheckpurchasedEventResult"));
        assertEquals("1 儲值成功", result("CheckpurchasedEventResult"));
        // The restore credited the first order with that purchase token.
        assertEquals("paid-1", server.orders.get(0).purchaseToken);
        // Crediting is followed by consuming, which removes the purchase from the store.
        waitUntil("the purchase consumed", () -> PlayStore.ownedPurchases().isEmpty());
        assertTrue(shadowOf(check).isStoppedBySelf());

        PlayStore.addOwnedPurchase("tst_gem_60", "paid-1", Purchase.PurchaseState.PURCHASED);
        kit.sdk_checkPurchased();
        check = run(CheckPurchase.class);
        waitUntil("the refusal", () -> result("CheckpurchasedEventResult").startsWith("0"));
        assertEquals("0 此筆購買已完成儲值，請勿重複驗證", result("CheckpurchasedEventResult"));
        // The refused repeat is not consumed, so the purchase stays owned.
        assertEquals(1, PlayStore.ownedPurchases().size());
        assertTrue(shadowOf(check).isStoppedBySelf());
    }

    /** Nothing owned: the service just stops; no billing connection: the player cannot be restored. */
    @Test
    public void nothingOwnedOrNoConnection() {
        signIn();
        kit.sdk_checkPurchased();
        CheckPurchase check = run(CheckPurchase.class);
        waitUntil("the service to stop", () -> shadowOf(check).isStoppedBySelf());
        settle();
        // Nothing owned means the service stops without telling Unity.
        assertFalse(received("CheckpurchasedEventResult"));

        // A failed billing connection is reported to Unity as a player who cannot be restored.
        PlayStore.failConnection(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        kit.sdk_checkPurchased();
        CheckPurchase failed = run(CheckPurchase.class);
        waitUntil("the result", () -> received("CheckpurchasedEventResult"));
        assertEquals("0 無使用Goole帳號登入,無法自動補儲", result("CheckpurchasedEventResult"));
        assertTrue(shadowOf(failed).isStoppedBySelf());
    }

    /** The currencies of two known products asked in a row both reach Unity; an unknown product is an error. */
    @Test
    public void paymentCurrency() {
        offer();
        PlayStore.addProduct("tst_gem_300", BillingClient.ProductType.INAPP, "US$9.99", "USD");
        kit.sdk_getPaymentCurrency("tst_gem_60");
        kit.sdk_getPaymentCurrency("tst_gem_300");
        // One service instance gets both starts, with ids 1 and 2, in the order the kit made them.
        // The service stops itself only after answering both.
        PaymentCurrency query = Robolectric.buildService(PaymentCurrency.class).create().get();
        query.onStartCommand(started(PaymentCurrency.class), 0, 1);
        query.onStartCommand(started(PaymentCurrency.class), 0, 2);
        // result returns the newest message, so the USD answer comes last. The TWD answer has to
        // be found in the full list.
        waitUntil("the USD currency", () -> "1 USD".equals(result("PaymentCurrencyEventError")));
        assertTrue(UnityPlayer.messages.contains("VelmerexSDK/SDKMessage/PaymentCurrencyEventError/{\"auth\":\"1\",\"desc\":\"TWD\"}"));
        assertTrue(shadowOf(query).isStoppedBySelf());

        // A product the store does not offer gives auth "0" and the query error desc.
        kit.sdk_getPaymentCurrency("tst_gem_999");
        run(PaymentCurrency.class);
        waitUntil("the error", () -> result("PaymentCurrencyEventError").startsWith("0"));
        assertEquals("0 查詢品項錯誤", result("PaymentCurrencyEventError"));
    }
}
