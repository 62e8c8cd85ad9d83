/*
 * Holds one fragment container and one ticket list on the same screen and shows one of them at a
 * time: the new-question tab and an opened ticket fill the container, and the history tab shows
 * the list. Each history visit reloads tickets with a signed POST. showTickets fills tickets and
 * nids side by side, and a tap on row n opens HistoryDetailFragment with nid n. Server refusals
 * and network failures go to a MessageDialog that only dismisses.
 */
package com.velmerex.softstarsdk;

import app.floating.FeedbackFragment;
import app.floating.FieldSet;
import app.floating.HistoryDetailFragment;
import app.floating.MessageDialog;
import app.floating.ServiceListAdapter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.ion.Ion;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Customer service: a "new question" tab (FeedbackFragment) and a "history" tab listing the
 * player's tickets; a ticket opens its thread (HistoryDetailFragment).
 */
public class sdk_service extends FragmentActivity implements MessageDialog.Callback {
    public boolean testMode = AnalyticsApplication.isTestServer();
    public String gameId, serverId;
    /**
     * Resolved by name once and used both to find the container view and as the target of fragment
     * replacements.
     */
    public int containerId;
    public View container;
    public RecyclerView ticketList;
    public ServiceListAdapter adapter;
    /**
     * Shared with the adapter, so row n of the list is tickets.get(n).
     */
    public ArrayList<FieldSet> tickets = new ArrayList<>();
    /**
     * Ticket ids are kept apart from the rows but in the same order, so nids.get(n) is the id of
     * row n.
     */
    public ArrayList<String> nids = new ArrayList<>();
    public MessageDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getResources().getIdentifier("sdk_service_layout", "layout", getPackageName()));
        Bundle extras = getIntent().getExtras();
        gameId = extras.getString("GAME_ID");
        serverId = extras.getString("server_id");
        containerId = getResources().getIdentifier("serviceContainer", "id", getPackageName());
        container = findViewById(containerId);
        ticketList = findViewById(getResources().getIdentifier("serviceList", "id", getPackageName()));
        ticketList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ServiceListAdapter(this, tickets);
        adapter.itemClickListener = this::openTicket;
        ticketList.setAdapter(adapter);
        findViewById(getResources().getIdentifier("serviceTabNew", "id", getPackageName())).setOnClickListener(v -> showNewQuestion());
        findViewById(getResources().getIdentifier("serviceTabHistory", "id", getPackageName())).setOnClickListener(v -> showHistory());
        findViewById(getResources().getIdentifier("serviceClose", "id", getPackageName())).setOnClickListener(v -> finish());
        // The new-question tab is the opening state.
        showNewQuestion();
    }

    public final void showNewQuestion() {
        Bundle args = new Bundle();
        args.putString("GAME_ID", gameId);
        args.putString("server_id", serverId);
        FeedbackFragment feedback = new FeedbackFragment();
        feedback.setArguments(args);
        // Each tap puts a new FeedbackFragment in place of the container's content, so a
        // half-typed question is not kept across tab switches.
        showFragment(feedback);
        ticketList.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
    }

    public final void showHistory() {
        container.setVisibility(View.GONE);
        ticketList.setVisibility(View.VISIBLE);
        // The list is fetched again on every visit, not cached.
        loadTickets();
    }

    private void showFragment(Fragment fragment) {
        // commit() is asynchronous, so the fragment appears after the current message is handled.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
    }

    private void openTicket(View view, int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0) return;
        Bundle args = new Bundle();
        args.putString("GAME_ID", gameId);
        args.putString("nid", nids.get(position));
        // The detail fragment gets the server under ServerID, while the feedback fragment gets it
        // under server_id.
        args.putString("ServerID", serverId);
        args.putString("status", tickets.get(position).status);
        HistoryDetailFragment detail = new HistoryDetailFragment();
        detail.setArguments(args);
        showFragment(detail);
        ticketList.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
    }

    public final void loadTickets() {
        SharedPreferences preferences = getSharedPreferences("Preference", MODE_PRIVATE);
        int loginType = preferences.getInt("LoginType", 0);
        String suffix = loginType == 4 ? "" : loginType == 7 ? "_7" : loginType == 10 ? "_10" : "_0";
        String uid = preferences.getString("Uid" + suffix, "");
        String token = preferences.getString("Token" + suffix, "");
        // AccID is URL-encoded once, and that encoded form is both signed and sent.
        String accId = URLEncoder.encode(preferences.getString("AccID" + suffix, ""));
        long timecall = System.currentTimeMillis() / 1000L;
        // Unlike the payment requests, this sign starts with AccID: accId, uid, key, timestamp in
        // seconds and token, joined with no separators.
        String sign = PhoneLogin.md5(accId + uid + "YOUR_SIGN_KEY" + timecall + token);
        String url = testMode ? "https://mmm-ts.service.example/auth_sdk/service_list/"
                : "https://mmm.service.example/auth_sdk/service_list/";
        Ion.with(this)
                .load("POST", url)
                .setBodyParameter("AccID", accId)
                .setBodyParameter("Uid", uid)
                .setBodyParameter("Token", token)
                .setBodyParameter("timecall", String.valueOf(timecall))
                .setBodyParameter("GameID", gameId)
                .setBodyParameter("sign", sign)
                .asString()
                .setCallback((e, result) -> showTickets(result));
    }

    private void showTickets(String result) {
        // clearItems and nids.clear run before parsing so rows and ids restart together, because
        // openTicket depends on both keeping the same indexes.
        adapter.clearItems();
        nids.clear();
        try {
            JSONObject json = new JSONObject(result);
            JSONArray list = json.optJSONArray("desc");
            // desc is an array on success and a message string otherwise, and optJSONArray returns
            // null for the string.
            if (!"1".equals(json.getString("auth")) || list == null) {
                showDialog(json.getString("desc"));
                return;
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject ticket = list.getJSONObject(i);
                nids.add(ticket.getString("nid"));
                tickets.add(new FieldSet(ticket.getString("CreateDate"), ticket.getString("SortName"), ticket.getString("Subject"), ticket.getString("Status")));
            }
            // All rows count as new from position 0; for example, three tickets insert positions 0
            // to 2.
            adapter.notifyItemRangeInserted(0, tickets.size());
        } catch (Exception ex) {
            // Covers a null result from a network error as well as a missing field in any ticket.
            showDialog("連線失敗，請確認您的網路狀態再重新嘗試");
        }
    }

    public final void showDialog(String message) {
        dialog = new MessageDialog(this, "客服中心", message);
        dialog.callback = this;
        dialog.show();
    }

    @Override
    public void onConfirm() {
        dialog.dismiss();
    }
}
