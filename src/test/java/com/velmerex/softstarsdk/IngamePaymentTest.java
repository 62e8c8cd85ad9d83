/*
 * Tests the in-game purchase screen against a simulated Play store and game server. buy registers
 * one product, asks the kit to buy a card pay id and opens the IngamePayment screen the kit
 * started. Each test then waits for the PaymentEventResult message to Unity. It checks the
 * server's recorded order, the store's owned purchases, Facebook's logged purchase event and the
 * dialog shown to the player. PlayStore, ShadowDialog and UnityPlayer.messages hold static state,
 * so the error test resets them before its second half.
 */
package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.unity3d.player.UnityPlayer;
import com.velmerex.softstarsdk.server.GameServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class IngamePaymentTest extends PaymentTestBase {
    private IngamePayment buy(String cardPayId) {
        // The price string NT$1,060.50 is what the paid test expects to see as _valueToSum 1060.5,
        // with TWD as fb_currency, in the logged purchase event.
        PlayStore.addProduct("tst_gem_60", BillingClient.ProductType.INAPP, "NT$1,060.50", "TWD");
        kit.sdk_buy(cardPayId);
        return open(IngamePayment.class);
    }

    /** Askpay order, paid flow, verified on the server, consumed, result to Unity; revenue from the price. */
    @Test
    public void paidPurchaseIsVerifiedConsumedAndReported() {
        // Debug mode with APP_EVENTS logging puts the purchase event into the log, where the test
        // searches for it. It is switched off again at the end because FacebookSdk keeps this
        // setting in statics.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        signIn();
        // Only this call makes the next billing flow end as paid. cancelledFlowReportsCancel
        // leaves it out and gets the cancel result.
        PlayStore.payNextFlow();
        IngamePayment pay = buy("TST_G60");
        waitUntil("the payment result", () -> received("PaymentEventResult"));
        assertEquals("1 儲值成功", result("PaymentEventResult"));
        GameServer.Order o = server.orders.get(0);
        // Joins five order fields into one string, so a single assertion shows every mismatch. The
        // card pay id is the one given to sdk_buy, and the last field is the Play product id it
        // maps to.
        assertEquals(uid + "/1/勇者/TST_G60/tst_gem_60", o.uid + "/" + o.serverId + "/" + o.chaname + "/" + o.cardPayId + "/" + o.facPayId);
        assertTrue(o.purchaseToken != null);
        // Consuming removes the purchase from the store's owned list, so an empty list shows that
        // the consume has run. The wait is needed because it happens after the result reaches
        // Unity.
        waitUntil("the purchase consumed", () -> PlayStore.ownedPurchases().isEmpty());
        waitUntil("the purchase logged", () -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("fb_mobile_purchase")
                && l.msg.contains("\"fb_currency\":\"TWD\"") && l.msg.contains("\"_valueToSum\":1060.5")));
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(done instanceof app.floating.PurchaseDialog);
        // The OK button is found by resource name. Clicking it is what finishes the screen after a
        // success.
        done.findViewById(pay.getResources().getIdentifier("okbtn", "id", pay.getPackageName())).performClick();
        assertTrue(pay.isFinishing());
        FacebookSdk.setIsDebugEnabled(false);
    }

    /** An unpaid (cancelled) flow reports auth 0 and closes; the order stays uncredited. */
    @Test
    public void cancelledFlowReportsCancel() {
        signIn();
        IngamePayment pay = buy("TST_G60");
        waitUntil("the payment result", () -> received("PaymentEventResult"));
        assertEquals("0 儲值已取消", result("PaymentEventResult"));
        assertTrue(pay.isFinishing());
        // An unpaid flow leaves the order without a purchase token, so nothing can be credited for
        // it.
        assertNull(server.orders.get(0).purchaseToken);
    }

    /** An owned unconsumed purchase is verified instead of a new flow; once credited, the server refuses it again. */
    @Test
    public void ownedPurchaseIsVerifiedOnceInsteadOfNewFlow() {
        signIn();
        // With an owned PURCHASED purchase in the store, buy verifies that token instead of
        // starting a flow, so no payNextFlow is needed.
        PlayStore.addOwnedPurchase("tst_gem_60", "owned-1", Purchase.PurchaseState.PURCHASED);
        buy("TST_G60");
        waitUntil("the payment result", () -> received("PaymentEventResult"));
        assertEquals("1 儲值成功", result("PaymentEventResult"));
        assertEquals("owned-1", server.orders.get(0).purchaseToken);
        waitUntil("the purchase consumed", () -> PlayStore.ownedPurchases().isEmpty());

        // The same token comes back as owned, but the server has already credited it. The refusal
        // is what the second half checks.
        PlayStore.addOwnedPurchase("tst_gem_60", "owned-1", Purchase.PurchaseState.PURCHASED);   // the consume never reached Play
        buy("TST_G60");
        // This waits on a leading 0 rather than on received(), which is already true from the
        // first success and would pass at once.
        waitUntil("the refusal", () -> result("PaymentEventResult").startsWith("0"));
        assertEquals("0 此筆購買已完成儲值，請勿重複驗證", result("PaymentEventResult"));
        assertEquals("遊戲儲值: 此筆購買已完成儲值，請勿重複驗證", dialogText());
        // The refused second order keeps no token, so the purchase stays credited only once.
        assertNull(server.orders.get(1).purchaseToken);
    }

    /** A failed billing connection reaches the player and Unity; an order the server refuses reaches the player. */
    @Test
    public void billingAndServerErrors() {
        signIn();
        // The connection fails with BILLING_UNAVAILABLE. Unity gets code 0, and the player gets an
        // error dialog asking them to check the network or the payment account.
        PlayStore.failConnection(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        buy("TST_G60");
        waitUntil("the payment result", () -> received("PaymentEventResult"));
        assertEquals("0 網路或付款帳戶異常", result("PaymentEventResult"));
        waitUntil("the dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("儲值錯誤: 請檢查網路連線或付款帳戶是否登入。", dialogText());

        // Clears the store, dialog and message state left by the first half, so the later checks
        // see only what the second purchase produces.
        PlayStore.reset();
        ShadowDialog.reset();
        synchronized (UnityPlayer.messages) { UnityPlayer.messages.clear(); }
        IngamePayment pay = buy("TST_G999");
        waitUntil("the refusal", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("遊戲儲值: 查無此商品", dialogText());
        // Only one order is recorded across both halves of the test.
        assertEquals(1, server.orders.size());
        pay.messageDialog.okButton.performClick();
        assertTrue(pay.isFinishing());
        // A product the server refuses reaches only the player's dialog. No PaymentEventResult is
        // sent to Unity, which the cleared message list makes checkable.
        assertFalse(received("PaymentEventResult"));
    }
}
