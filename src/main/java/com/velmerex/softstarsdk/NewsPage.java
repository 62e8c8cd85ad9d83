/*
 * Shows either the game's news page or, when the intent has a fansflag extra, a fan page whose
 * address the server returns. News loads straight from a fixed path. The fan page needs a POST
 * first, and any failure or refusal appears in a MessageDialog whose confirm closes the whole
 * screen.
 */
package com.velmerex.softstarsdk;

import app.floating.MessageDialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

/**
 * Shows the game's news page, or with "fansflag" the game's fan page, in a web view.
 */
public class NewsPage extends Activity implements MessageDialog.Callback {
    public final boolean useTestServer = AnalyticsApplication.isTestServer();
    public WebView webView;
    public MessageDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getResources().getIdentifier("newspage", "layout", getPackageName()));
        Bundle extras = getIntent().getExtras();
        String gameId = extras.getString("GAME_ID");
        webView = findViewById(getResources().getIdentifier("newsWebView", "id", getPackageName()));
        // JavaScript is on, and the page is laid out with a wide viewport zoomed out to fit the
        // screen width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Links open inside the page, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        findViewById(getResources().getIdentifier("newsClose", "id", getPackageName())).setOnClickListener(v -> finish());
        String host = useTestServer ? "https://mmm-ts.gameportal.example/auth_sdk/" : "https://mmm.gameportal.example/auth_sdk/";
        // Any fansflag value, even an empty string, chooses the fan page; only an absent extra
        // loads the news.
        if (extras.getString("fansflag") == null) {
            webView.loadUrl(host + "News/" + gameId);
            return;
        }
        Ion.with(this).load("POST", host + "FansUrl/" + gameId).asString().setCallback((e, result) -> {
            try {
                JSONObject json = new JSONObject(result);
                // With auth "1", desc holds the page address; with any other auth, desc is a
                // message for the player.
                if ("1".equals(json.getString("auth"))) webView.loadUrl(json.getString("desc"));
                else showDialog(json.getString("desc"));
            } catch (Exception ex) {
                // Reached on a network failure, where result is null, or on any malformed answer.
                showDialog("連線失敗，請確認您的網路狀態再重新嘗試");
            }
        });
    }

    public final void showDialog(String message) {
        dialog = new MessageDialog(this, "粉絲團", message);
        dialog.callback = this;
        dialog.show();
    }

    @Override
    public void onConfirm() {
        // Confirming any dialog here ends the activity, since no page was loaded to show.
        dialog.dismiss();
        finish();
    }
}
