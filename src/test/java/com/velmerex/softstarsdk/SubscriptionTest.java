/*
 * Drives the Subscription screen against the in-process PlayStore. Each case offers the product,
 * scripts the answer to the next billing flow, and starts the screen through subscribe(). It then
 * waits for a Unity message or a MessageDialog and compares its text. The cases cover a paid
 * purchase that must be acknowledged, pending and unknown states, a cancel, one message per flow
 * error code, a missing product and a failed connection.
 */
package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.floating.MessageDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SubscriptionTest extends PaymentTestBase {
    /** The host starts the subscription screen for item_id and the player's game and character. */
    private Subscription subscribe() {
        // Without this reset the latest dialog could still be one from the previous subscribe(),
        // and shown() would read its stale text.
        ShadowDialog.reset();
        // item_id must match the product offer() adds. Otherwise the screen reports that no such
        // subscription exists, as the end of errorMessages shows.
        unity.startActivity(new Intent(unity, Subscription.class).putExtra("PayTag", "G").putExtra("GAME_ID", "TST")
                .putExtra("server_id", "1").putExtra("chaname", "勇者").putExtra("item_id", "tst_vip_month"));
        return open(Subscription.class);
    }

    private String shown() {
        // Waits for a MessageDialog in particular, so other dialog types are not taken for the
        // message.
        waitUntil("the message", () -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        return dialogText();
    }

    private void offer() {
        // SUBS matters: BillingClient only returns product details whose type matches the one
        // asked for.
        PlayStore.addProduct("tst_vip_month", BillingClient.ProductType.SUBS, "NT$150.00", "TWD");
    }

    /** On connection the subscription's flow is launched; the bought subscription is acknowledged and reported, and the screen stays closed. */
    @Test
    public void boughtSubscriptionIsAcknowledged() {
        offer();
        PlayStore.payNextFlow();
        Subscription sub = subscribe();
        waitUntil("the payment result", () -> received("PaymentEventResult"));
        // The purchase enters ownedPurchases unacknowledged; this waits until the screen's
        // acknowledgement flips it.
        waitUntil("the acknowledgement", () -> PlayStore.ownedPurchases().get(0).isAcknowledged());
        assertEquals("tst_vip_month", PlayStore.ownedPurchases().get(0).getProducts().get(0));
        settle();
        assertTrue(sub.isFinishing());
        assertFalse("a relaunched flow or a dialog is up", ShadowDialog.getLatestDialog().isShowing());
    }

    /** Pending and unknown purchase states are explained; a cancelled flow reports auth 0. */
    @Test
    public void pendingUnknownAndCancelled() {
        offer();
        PlayStore.payNextFlow(Purchase.PurchaseState.PENDING);
        subscribe();
        assertEquals("handlePurchases: 購買未完成,請完成交易", shown());
        // A pending purchase is explained but not acknowledged, so the store's copy keeps false.
        assertEquals(false, PlayStore.ownedPurchases().get(0).isAcknowledged());

        PlayStore.reset();
        offer();
        PlayStore.payNextFlow(Purchase.PurchaseState.UNSPECIFIED_STATE);
        subscribe();
        assertEquals("handlePurchases: 購買狀態未知,請聯繫客服", shown());

        PlayStore.reset();
        // No payNextFlow here, and BillingClient answers USER_CANCELED (1) when no pay state is
        // scripted. The dialog then shows the debug message with the code appended: "User canceled
        // the purchase." plus "1".
        offer();
        Subscription sub = subscribe();
        waitUntil("the cancel", () -> "0 儲值已取消".equals(result("PaymentEventResult")));
        assertEquals("遊戲儲值: User canceled the purchase.1", shown());
        assertTrue(sub.isFinishing());
    }

    /** Each error code of a billing flow shows its own message; no connection or no such item is explained too. */
    @Test
    public void errorMessages() {
        // The codes are BILLING_UNAVAILABLE, SERVICE_TIMEOUT, SERVICE_UNAVAILABLE,
        // SERVICE_DISCONNECTED, FEATURE_NOT_SUPPORTED, ITEM_UNAVAILABLE, DEVELOPER_ERROR and
        // ITEM_NOT_OWNED. Each gives the prefix, the debug message and the code, so code 3 shows
        // "遊戲儲值: code3;3".
        for (int c : new int[]{3, -3, 2, -1, -2, 4, 5, 8}) {
            PlayStore.reset();
            offer();
            PlayStore.failNextFlow(c, "code" + c + ";");
            subscribe();
            assertEquals("遊戲儲值: code" + c + ";" + c, shown());
        }
        offer();
        // ERROR (6) is the case where the screen's own wording goes before the debug text, giving
        // "...請洽客服boom6".
        PlayStore.failNextFlow(BillingClient.BillingResponseCode.ERROR, "boom");
        subscribe();
        assertEquals("遊戲儲值: Google儲值出現錯誤，請洽客服boom6", shown());

        PlayStore.reset();
        // With the store reset and nothing offered, the product query comes back empty and the
        // screen reports the item missing.
        subscribe();
        assertEquals("訂閱錯誤: 查無此訂閱項目。", shown());

        PlayStore.failConnection(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
        subscribe();
        assertEquals("訂閱錯誤: 請檢查網路連線或付款帳戶是否登入。", shown());
    }
}
