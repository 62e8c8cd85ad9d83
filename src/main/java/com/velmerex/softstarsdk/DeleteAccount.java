/*
 * Runs an in-game account deletion screen: onCreate wires two buttons and a ten-second countdown
 * that keeps the confirm button disabled, and pressing confirm calls deleteAccount. deleteAccount
 * reads the login type and matching credentials from the "Preference" shared preferences, signs
 * them with an MD5 digest and POSTs them to a delete endpoint through Ion. The response either
 * swaps the delete panel for the success panel or opens a MessageDialog through showAlert, whose
 * callback runs deleteAccount again. The layout fields are set in onCreate and must be set before
 * any response arrives.
 */
package com.velmerex.softstarsdk;

import app.floating.DeletedConfirmListener;
import app.floating.MessageDialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.koushikdutta.ion.Ion;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteAccount extends Activity {
    /**
     * Action name built with AnalyticsApplication.actionSuffix, so each host app gets its own
     * action string.
     */
    public static final String logoutAction = "com.softstarSDK.SDK_LOOUT_"+AnalyticsApplication.actionSuffix;
    public MessageDialog dialog;
    /**
     * Read once when the activity is constructed; deleteAccount uses it to choose the test host
     * over the live host.
     */
    public boolean testMode = AnalyticsApplication.isTestServer();
    public GoogleSignInClient signInClient;
    public String requestUrl;
    public ConstraintLayout deleteOkLayout;
    /**
     * Shown when the screen opens and hidden only after the server returns auth "1", when
     * deleteOkLayout takes its place.
     */
    public ConstraintLayout deleteLayout;
    public Button confirmButton;

    /**
     * Each call sends one request; all values come from preferences at call time, so a retry from
     * the dialog signs again with a fresh timestamp.
     */
    public final void deleteAccount() throws UnsupportedEncodingException {
        SharedPreferences gamePrefs = this.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        String gameId = gamePrefs.getString("GameID", "");
        SharedPreferences uidPrefs = this.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        // LoginType chooses the key suffix: 4 reads the key without a suffix, 7 and 10 read "_7"
        // and "_10", and any other value, including a missing one, falls back to "_0"; for
        // example, type 7 reads "Uid_7", "Token_7" and "AccID_7", and a missing key gives "".
        int uidLoginType = uidPrefs.getInt("LoginType", 0);
        String uid;
        if (uidLoginType == 4) {
            uid = uidPrefs.getString("Uid", "");
        } else if (uidLoginType == 7) {
            uid = uidPrefs.getString("Uid_7", "");
        } else if (uidLoginType == 10) {
            uid = uidPrefs.getString("Uid_10", "");
        } else {
            uid = uidPrefs.getString("Uid_0", "");
        }

        SharedPreferences tokenPrefs = this.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int tokenLoginType = tokenPrefs.getInt("LoginType", 0);
        String token;
        if (tokenLoginType == 4) {
            token = tokenPrefs.getString("Token", "");
        } else if (tokenLoginType == 7) {
            token = tokenPrefs.getString("Token_7", "");
        } else if (tokenLoginType == 10) {
            token = tokenPrefs.getString("Token_10", "");
        } else {
            token = tokenPrefs.getString("Token_0", "");
        }

        SharedPreferences accIdPrefs = this.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int accIdLoginType = accIdPrefs.getInt("LoginType", 0);
        String accId;
        if (accIdLoginType == 4) {
            accId = accIdPrefs.getString("AccID", "");
        } else if (accIdLoginType == 7) {
            accId = accIdPrefs.getString("AccID_7", "");
        } else if (accIdLoginType == 10) {
            accId = accIdPrefs.getString("AccID_10", "");
        } else {
            accId = accIdPrefs.getString("AccID_0", "");
        }

        // Unix time in seconds; the same value goes into the sign and into the "timecall"
        // parameter, so both must use this one variable.
        long timestamp = System.currentTimeMillis() / 1000;
        String encodedAccId = URLEncoder.encode(accId, "UTF-8");
        // Order matters for the digest: encoded AccID, then Uid, the fixed key, the timestamp and
        // the Token; the encoded AccID, not the raw one, is both hashed and sent.
        String signSource = encodedAccId + uid + "YOUR_SIGN_SECRET" + timestamp + token;
        String sign = "";

        try {
            MessageDigest md5 = MessageDigest.getInstance("md5");
            md5.update(signSource.getBytes());
            byte[] digest = md5.digest();
            StringBuilder hex = new StringBuilder();
            for (byte value : digest) {
                // Formats each byte as two hex digits, treating it as unsigned, so byte -1 becomes
                // "FF"; the 16-byte MD5 digest gives 32 characters.
                hex.append(String.format("%02X", value));
            }

            // Lower-cased, so the sent sign reads like "ff..."; if the digest throws, sign stays
            // "" and the request is still sent.
            sign = hex.toString().toLowerCase();
        } catch (Exception e) {
            // sign stays empty on failure
        }

        String url;
        if (this.testMode) {
            url = "https://mmm-ts.sdk-host.example/auth_sdk/delete_account/";
        } else {
            url = "https://mmm.sdk-host.example/auth_sdk/delete_account/";
        }

        this.requestUrl = url;
        // The game id becomes the last path segment, e.g. base + "G1" + "/"; the callback runs
        // after the request finishes and uses the layout fields set in onCreate.
        Ion.with(this).load("POST", this.requestUrl + gameId + "/").setBodyParameter("AccID", encodedAccId).setBodyParameter("Uid", uid).setBodyParameter("timecall", String.valueOf(timestamp)).setBodyParameter("Token", token).setBodyParameter("sign", sign).asString().setCallback((error, result) -> {
            try {
                // A failed request (no result) is shown like a refusal, and its OK tries again;
                // JSONException is caught here, including when "auth" or "desc" is missing.
                if (error != null) {
                    this.showAlert("刪除帳號", "連線失敗，請確認您的網路狀態再重新嘗試");
                    return;
                }
                JSONObject response = new JSONObject(result);
                String auth = response.getString("auth");
                String desc = response.getString("desc");
                // Only the exact string "1" counts as success; any other value shows the server's
                // desc text in a dialog.
                if (auth.equals("1")) {
                    this.deleteLayout.setVisibility(View.GONE);
                    this.deleteOkLayout.setVisibility(View.VISIBLE);

                    // Returns null when no Google account is signed in, and the listener is then
                    // given null.
                    GoogleSignInAccount lastAccount= GoogleSignIn.getLastSignedInAccount(this);
                    this.confirmButton.setOnClickListener(new DeletedConfirmListener(this,lastAccount));
                } else {
                    this.showAlert("刪除帳號", desc);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Every dialog opened here, for a network failure or for a refusal, retries deleteAccount from
     * its callback; each call replaces the previous dialog in the field.
     */
    public final void showAlert(String title, String message) {
        this.dialog = new MessageDialog(this, title, message);
        this.dialog.callback = this::deleteAccount;
        this.dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().getDecorView().setSystemUiVisibility(5894);

        // Resources are found by name in the host app's package, so the layout, drawables and
        // every view id named below must exist there or the lookups yield 0 and the views are
        // null.
        int layoutId = this.getResources().getIdentifier("showalert_up", "layout", this.getPackageName());
        this.setContentView(layoutId);
        this.getWindow().setBackgroundDrawableResource(this.getResources().getIdentifier("bg_p", "drawable", this.getPackageName()));
        int textUserId = this.getResources().getIdentifier("text_user", "id", this.getPackageName());
        int deleteLayoutId = this.getResources().getIdentifier("conslayout_delete", "id", this.getPackageName());
        int deleteOkId = this.getResources().getIdentifier("delete_ok", "id", this.getPackageName());
        int deleteCanId = this.getResources().getIdentifier("delete_can", "id", this.getPackageName());
        int deleteTimeId = this.getResources().getIdentifier("text_delete_time", "id", this.getPackageName());
        int confirmLayoutId = this.getResources().getIdentifier("conslayout_delete_ok","id",this.getPackageName());
        int confirButtonId = this.getResources().getIdentifier("delete_ok_2","id",this.getPackageName());
        int deleteInfoTitleId = this.getResources().getIdentifier("delete_info_title","drawable",this.getPackageName());
        this.deleteOkLayout = findViewById(confirmLayoutId);
        this.confirmButton = findViewById(confirButtonId);
        TextView userText = findViewById(textUserId);
        userText.setBackgroundResource(deleteInfoTitleId);
        this.deleteLayout = findViewById(deleteLayoutId);
        Button deleteOkBtn = findViewById(deleteOkId);
        Button deleteCanBtn = findViewById(deleteCanId);
        TextView timeText = findViewById(deleteTimeId);
        GoogleSignInOptions signInOptions = (new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)).requestEmail().build();
        // The Google client is built with email scope and kept in a field; deleteAccount itself
        // does not use it.
        this.signInClient = GoogleSignIn.getClient(this, signInOptions);
        this.deleteLayout.setVisibility(View.VISIBLE);

        deleteOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    DeleteAccount.this.deleteAccount();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        });
        deleteCanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the screen the same way the system back key does, without sending any
                // request.
                DeleteAccount.this.onBackPressed();
            }
        });
        (new CountDownTimer(10000L, 1000L) {
            @Override
            public void onFinish() {
                // After the full 10 seconds the confirm button is enabled and the countdown text
                // is removed.
                deleteOkBtn.setEnabled(true);
                timeText.setText("請確認是否刪除帳號");
            }

            @Override
            public void onTick(long millisUntilFinished) {
                deleteOkBtn.setEnabled(false);
                // Ticks come about once per second; integer division drops the fraction, so 9,400
                // ms left shows 9 seconds and the button stays disabled.
                timeText.setText("請確認是否刪除帳號，剩餘" + millisUntilFinished / 1000L + "秒");
            }
        }).start();
    }
}
