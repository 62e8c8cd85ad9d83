/*
 * Fetches the current account's orders once, at creation, and shows them in a list whose adapter
 * shares the orders list. loadOrders signs and posts the request. showOrders then either refills
 * orders and redraws the list, or shows the server's message or a fixed network message in a
 * dialog that only dismisses.
 */
package com.velmerex.softstarsdk;

import app.floating.MessageDialog;
import app.floating.OrderItem;
import app.floating.OrderListAdapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the player's orders.
 */
public class OrderRecords extends Activity implements MessageDialog.Callback {
    public final boolean useTestServer = AnalyticsApplication.isTestServer();
    public String gameId;
    public ListView orderList;
    /**
     * The adapter holds this same list, so it must be changed in place and never reassigned.
     */
    public ArrayList<OrderItem> orders = new ArrayList<>();
    public MessageDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getResources().getIdentifier("orderrecords", "layout", getPackageName()));
        setFinishOnTouchOutside(false);
        gameId = getIntent().getExtras().getString("GAME_ID");
        orderList = findViewById(getResources().getIdentifier("orderList", "id", getPackageName()));
        // The orderEmpty view shows while the list has no rows, including before the answer
        // arrives.
        orderList.setEmptyView(findViewById(getResources().getIdentifier("orderEmpty", "id", getPackageName())));
        orderList.setAdapter(new OrderListAdapter(this, orders));
        findViewById(getResources().getIdentifier("orderClose", "id", getPackageName())).setOnClickListener(v -> finish());
        loadOrders();
    }

    public final void loadOrders() {
        SharedPreferences preferences = getSharedPreferences("Preference", MODE_PRIVATE);
        int loginType = preferences.getInt("LoginType", 0);
        // The login type picks the key suffix: 4 uses none, 7 uses _7, 10 uses _10 and anything
        // else uses _0. For example, type 7 reads Uid_7 and Token_7.
        String suffix = loginType == 4 ? "" : loginType == 7 ? "_7" : loginType == 10 ? "_10" : "_0";
        String uid = preferences.getString("Uid" + suffix, "");
        String token = preferences.getString("Token" + suffix, "");
        long timestamp = System.currentTimeMillis() / 1000L;
        // The sign covers uid, key, game id, timestamp in seconds and token, in that order, with
        // no separators.
        String sign = IngamePayment.md5(uid + "SIGN_KEY_PLACEHOLDER" + gameId + timestamp + token);
        String url = useTestServer ? "https://mpay-ts.payments.example/pay/order_list/" : "https://mpay.payments.example/pay/order_list/";
        Ion.with(this).load("POST", url).setBodyParameter("Uid", uid).setBodyParameter("Token", token).setBodyParameter("GameID", gameId).setBodyParameter("timecall", String.valueOf(timestamp)).setBodyParameter("sign", sign).asString().setCallback((e, result) -> showOrders(result));
    }

    private void showOrders(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // optJSONArray gives null when desc is a string, and that string is shown as the
            // refusal's message.
            JSONArray list = json.optJSONArray("desc");
            if (!"1".equals(json.getString("auth")) || list == null) {
                showDialog(json.getString("desc"));
                return;
            }
            // Old rows are cleared only once auth is "1" and desc is an array, so a refusal keeps
            // the previous list.
            orders.clear();
            for (int i = 0; i < list.length(); i++) {
                JSONObject order = list.getJSONObject(i);
                // Every order needs all four fields; a missing one throws and ends in the fixed
                // network message.
                orders.add(new OrderItem(order.getString("OrderID"), order.getString("CreateDate"), order.getString("Amount"), order.getString("ServerName")));
            }
            ((OrderListAdapter) orderList.getAdapter()).notifyDataSetChanged();
        } catch (Exception ex) {
            showDialog("連線失敗，請確認您的網路狀態再重新嘗試");
        }
    }

    public final void showDialog(String message) {
        dialog = new MessageDialog(this, "儲值紀錄", message);
        dialog.callback = this;
        dialog.show();
    }

    @Override
    public void onConfirm() {
        // Only dismisses, so the order list stays open after an error.
        dialog.dismiss();
    }
}
