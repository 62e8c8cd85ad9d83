/*
 * Shows a full-screen web page for an in-game payment and reports the outcome to the rest of the
 * app through package-scoped broadcasts. onCreate reads the game, server, character, channel tag
 * and card pay id from the starting intent, and reads the stored user id and token for the current
 * login type from preferences. It then signs the request with an MD5 digest and loads the payment
 * page with these values as query parameters. The page answers through a JavaScript bridge with a
 * Base64 JSON result, which decides whether to broadcast and show a dialog. The cancel button
 * broadcasts a cancellation and closes the screen.
 */
package com.velmerex.softstarsdk;

import app.floating.PaymentFinishListener;
import app.floating.PaymentWebViewClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

public class softstarPayment extends Activity {
    /**
     * Chooses between the test and live payment hosts in onCreate.
     */
    public final boolean isTestServer = AnalyticsApplication.isTestServer();
    /**
     * Receivers must register for exactly this action; the suffix comes from AnalyticsApplication.
     */
    public static final String resultAction = "com.softstarSDK.SDK_PAYMENT_RESULT_" + AnalyticsApplication.actionSuffix;
    public WebView webView;
    public Button cancelButton;
    public String uid, token, gameId, facPayId;
    public String authResult = "";
    /**
     * Overwritten from the PayTag extra, then compared against G, A and M to choose how a
     * successful result is handled.
     */
    public String payTag = "G";
    public String cardPayId;
    public String serverId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Layout and view ids are looked up by name at run time, so these resources must exist
        // under exactly these names in the host package.
        setContentView(getResources().getIdentifier("sdk_payment_layout", "layout", getPackageName()));
        int webViewId = getResources().getIdentifier("webView", "id", getPackageName());
        int cancelBtnId = getResources().getIdentifier("btnCancel", "id", getPackageName());

        webView = findViewById(webViewId);
        cancelButton = findViewById(cancelBtnId);

        // getExtras() must return non-null, so the activity has to be started with GAME_ID and the
        // other extras.
        Bundle b = getIntent().getExtras();
        gameId = b.getString("GAME_ID");
        SharedPreferences pref = getSharedPreferences("Preference", MODE_PRIVATE);
        int loginType = pref.getInt("LoginType", 0);
        // Login types 4, 7 and 10 map to their own preference keys, and any other value, including
        // the default 0, uses the _0 key. Example: type 7 reads Uid_7 and Token_7.
        String uidKeyname = loginType == 4 ? "Uid" : loginType == 7 ? "Uid_7" : loginType == 10 ? "Uid_10" : "Uid_0";
        uid = pref.getString(uidKeyname, "");
        pref = getSharedPreferences("Preference", MODE_PRIVATE);
        loginType = pref.getInt("LoginType", 0);
        String tokenKeyname = loginType == 4 ? "Token" : loginType == 7 ? "Token_7" : loginType == 10 ? "Token_10" : "Token_0";
        token = pref.getString(tokenKeyname, "");
        b = getIntent().getExtras();
        serverId = b.getString("server_id");
        String charName = b.getString("chaname");
        payTag = b.getString("PayTag");
        cardPayId = b.getString("CardPayID");

        String key = "YOUR_PAYMENT_SIGN_KEY";
        long time = System.currentTimeMillis() / 1000;
        String paySite = "Mobile";
        // Signs uid, key, game id, time in seconds and pay tag, joined with no separators in this
        // order; the same time value is sent as timecall.
        String strbase = uid+key+gameId+time+payTag;
        String sign = "";

        try {
            MessageDigest md = null;
            // Each digest byte becomes two uppercase hex digits and the result is then lowercased,
            // giving 32 lowercase hex characters. Any exception leaves the sign empty.
            md = MessageDigest.getInstance("md5");
            md.update(strbase.getBytes());
            byte[] messageDigest = md.digest();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++) {
                builder.append(String.format("%02X", messageDigest[i]));
            }
            sign = builder.toString();
            sign = sign.toLowerCase();
        } catch (Exception e) {
            sign = "";
        }

        // The token is sent under the parameter name Toek.
        String viewStandad = "?Uid="+uid+"&GameID="+gameId+"&ChannelID="+payTag
                +"&ServerID="+serverId+"&chaname="+charName+"&PaySite="+paySite+"&Toek="+this.token;
        String callPara = "&timecall="+time+"&CardPayID="+cardPayId+"&sign="+sign;

        webView.clearCache(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes ResultBridge to page scripts under the name objResult, which they can call
        // because JavaScript is enabled.
        webView.addJavascriptInterface(new ResultBridge(), "objResult");
        webView.setWebViewClient(new PaymentWebViewClient(softstarPayment.this));
        String headStr = isTestServer ? "https://mpay-ts.gamepay.example/mobile_main" : "https://mpay.gamepay.example/mobile_main";
        webView.loadUrl(headStr+viewStandad+callPara);

        // Cancelling broadcasts an auth 0 result with a fixed description before finishing, in the
        // same JSON shape as a result from the page.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.putExtra("RESULT", "{\"auth\":\"0\",\"desc\":\"Payment has been cancelled.\"}");
                it.setAction(resultAction);
                it.setPackage(getPackageName());
                sendBroadcast(it);
                softstarPayment.this.finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Request code 100 closes the payment screen whatever the result code; other request codes
        // are ignored.
        if (requestCode == 100) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The dialog cannot be dismissed by back or outside taps; its only button is handled by
     * PaymentFinishListener.
     */
    public static void showDialog(softstarPayment activity, String title, String resMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
                .setMessage(resMsg)
                .setCancelable(false)
                .setNegativeButton("OK", new PaymentFinishListener(activity));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public class ResultBridge {
        @JavascriptInterface
        public void showResult( String desc ) {
            runOnUiThread(() -> showResultOnUiThread(desc));
        }

        private void showResultOnUiThread( String desc ) {
            // desc must be Base64 of UTF-8 JSON holding an auth field that parses as an integer,
            // plus a desc field.
            byte[] temp = Base64.decode(desc, Base64.DEFAULT);
            String jsonStr = new String(temp, StandardCharsets.UTF_8);
            try {
                JSONObject object = new JSONObject(jsonStr);
                authResult = object.getString("auth");

                // With auth 1 and tag G, only FacPayID and Uid are stored from the desc object,
                // and nothing is broadcast or shown. Tags A and M broadcast the raw JSON and show
                // desc as text. Any other tag does nothing.
                if ( Integer.parseInt(authResult) == 1 ) {
                    if (payTag.equals("G"))  {
                        JSONObject descjson = object.getJSONObject("desc");
                        facPayId = descjson.getString("FacPayID");
                        descjson.getString("OrderID");
                        uid = descjson.getString("Uid");
                        descjson.getString("GoogleKey");
                    }
                    else if (payTag.equals("A")) {
                        Intent it = new Intent();
                        it.putExtra("RESULT", jsonStr);
                        it.setAction(resultAction);
                        it.setPackage(getPackageName());
                        sendBroadcast(it);
                        showDialog(softstarPayment.this, "遊戲儲值", object.getString("desc"));
                    }
                    else if (payTag.equals("M")) {
                        Intent it = new Intent();
                        it.putExtra("RESULT", jsonStr);
                        it.setAction(resultAction);
                        it.setPackage(getPackageName());
                        sendBroadcast(it);
                        showDialog( softstarPayment.this, "遊戲儲值", object.getString("desc"));
                    }
                }
                else if ( Integer.parseInt(authResult) == 0 ) {
                    Intent it = new Intent();
                    it.putExtra("RESULT", jsonStr);
                    it.setAction(resultAction);
                    it.setPackage(getPackageName());
                    sendBroadcast(it);
                    showDialog(softstarPayment.this, "遊戲儲值", object.getString("desc"));
                }

            } catch (Exception e) {
                // Any decode, parse or missing-field error closes the activity without
                // broadcasting a result.
                softstarPayment.this.finish();
            }
        }
    }

}
