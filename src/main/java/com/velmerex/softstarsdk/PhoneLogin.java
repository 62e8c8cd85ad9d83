/*
 * Activity screen that signs a user in with a mobile number and verification code, or binds a
 * number to the account already stored on the device. The user picks a region, which sets
 * countryCode, asks for a code, then submits the phone and code. bindMode, read from the launching
 * intent, decides whether that submission posts to the account-bind endpoint or to the game login
 * endpoint with login type 7. Both requests carry an MD5 signature over some of their fields, a
 * fixed string and a timestamp in seconds, and are sent asynchronously through Ion. Replies are
 * parsed as JSON keyed on an "auth" status and saved to the "Preference" SharedPreferences file; a
 * login result is also broadcast, and outcomes are shown in a MessageDialog whose confirm callback
 * closes the screen after a successful bind.
 */
package com.velmerex.softstarsdk;

import app.floating.LoginCallback;
import app.floating.MessageDialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;

import java.net.ConnectException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneLogin extends Activity implements MessageDialog.Callback {

    /**
     * Sent after a successful login with "Guid" and "Token" extras; the suffix comes from
     * AnalyticsApplication.actionSuffix, so a receiver must build the action string the same way.
     */
    public static final String LOGIN_SUCCESS_ACTION = "com.softstarSDK.SDK_LOGIN_SUCCESS_" + AnalyticsApplication.actionSuffix;
    public static final String LOGIN_ERROR_ACTION = "com.softstarSDK.SDK_LOGIN_ERROR_" + AnalyticsApplication.actionSuffix;
    public int layoutResId;
    /**
     * onSendCodeClick sends a code request only while this is 0; otherwise it shows the remaining
     * seconds in a toast.
     */
    public int countdownSeconds = 0;
    public String gameId;
    public Spinner nationSpinner;
    /**
     * Dialing prefix set by the spinner listener: 886, 852 or 853 for items 0, 1 and 2. It is sent
     * as "Codes" in code requests and inside the login and bind Desc JSON, and stays 0 until the
     * listener runs.
     */
    public int countryCode;
    public EditText phoneField;
    public EditText verifyField;
    public Button sendCodeButton;
    public Button loginButton;
    public ArrayAdapter<String> countryAdapter;
    public String verifyType;
    public String phone;
    public String verifyCode;
    public String sdkVersion;
    public String apkNo;
    public String guid;
    public Handler handler;
    public Runnable pendingRunnable;
    /**
     * Read once when the activity is constructed; it picks the test or production host for all
     * three endpoints.
     */
    public boolean testServer = AnalyticsApplication.isTestServer();
    public String requestUrl;
    public SharedPreferences preferences;
    public FirebaseAnalytics analytics;
    public MessageDialog verifyDialog;
    /**
     * Taken from the "Bind" intent extra; it switches the verification type, the submit target and
     * where the back button goes.
     */
    public boolean bindMode;
    /**
     * Set only by a successful bind reply; onConfirm reads it to decide whether dismissing the
     * dialog also closes the activity.
     */
    public boolean bindSuccess = false;

    /**
     * Posts a bind request for the account last logged in on this device. Uid, AccID and Token are
     * read with a key suffix chosen by the stored LoginType: 4 uses the plain keys, 7 and 10 add
     * "_7" or "_10", and any other value, including a missing one (default 0), adds "_0". After a
     * phone login, handleLoginResult has stored LoginType 7, so Uid_7, AccID_7 and Token_7 are
     * used. onLoginClick passes the phone as partnerId, the code as authCode and "MobilePhone" as
     * partnerName.
     */
    public final void bindAccount(String partnerId, String authCode, String partnerName) {
        String Uid = null;
        //抓取裝置網內uid
        SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
        int loginType = settings.getInt("LoginType", 0);
        if (loginType == 4)
            Uid = settings.getString("Uid", "");
        else if (loginType == 7)
            Uid = settings.getString("Uid_7", "");
        else if (loginType == 10)
            Uid = settings.getString("Uid_10", "");
        else
            Uid = settings.getString("Uid_0", "");

        //抓取裝置網內AccID
        SharedPreferences settings2 = getSharedPreferences("Preference", MODE_PRIVATE);
        // Repeats the same LoginType lookup to choose the AccID key; it reads the same preferences
        // file, so it chooses the same suffix as above.
        int loginType2 = settings2.getInt("LoginType", 0);
        String AccID = "";
        if (loginType2 == 4)
            AccID = settings2.getString("AccID", "");
        else if (loginType2 == 7)
            AccID = settings2.getString("AccID_7", "");
        else if (loginType2 == 10)
            AccID = settings2.getString("AccID_10", "");
        else
            AccID = settings2.getString("AccID_0", "");

        //抓取裝置網內Token
        SharedPreferences settings3 = getSharedPreferences("Preference", MODE_PRIVATE);
        // Third pass of the same lookup, this time for the Token key.
        int loginType3 = settings3.getInt("LoginType", 0);
        String Token = "";
        if (loginType3 == 4)
            Token = settings3.getString("Token", "");
        else if (loginType3 == 7)
            Token = settings3.getString("Token_7", "");
        else if (loginType3 == 10)
            Token = settings3.getString("Token_10", "");
        else
            Token = settings3.getString("Token_0", "");

        // Seconds since the epoch. The same value goes into both "timecall" and the signature, so
        // the two stay consistent.
        long timeCall = System.currentTimeMillis() / 1000L;
        // The URL-encoded AccID is both signed and sent, so the signature covers the encoded form
        // rather than the raw one.
        String encodeAccountId = URLEncoder.encode(AccID);
        // Concatenation order is encoded AccID, Uid, fixed string, timestamp, Token; reordering or
        // changing any part gives a different digest.
        String sign = md5(encodeAccountId + Uid + "SIGN_SECRET_PLACEHOLDER" + timeCall + Token);
        JSONObject jsonobject = new JSONObject();
        // A failing put is only printed, and Desc is then built from whatever was added before the
        // failure.
        try {
            jsonobject.put("Codes", countryCode);
            jsonobject.put("AuthCodes", authCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String bindData = jsonobject.toString();

        requestUrl = testServer ? "https://test.gamesdk.example/auth_sdk/accBind/" : "https://api.gamesdk.example/auth_sdk/accBind/";
        Ion.with(PhoneLogin.this)
                .load("POST", requestUrl)
                .setBodyParameter("AccID", encodeAccountId)
                .setBodyParameter("Uid", Uid)
                .setBodyParameter("Token", Token)
                .setBodyParameter("timecall", String.valueOf(timeCall))
                .setBodyParameter("GameID", gameId)
                .setBodyParameter("BindUid", partnerId)
                .setBodyParameter("PartID", partnerName)//MobilePhone
                .setBodyParameter("sign", sign)
                .setBodyParameter("Desc", bindData)
                .asString()
                .setCallback((e, result) -> {
                    // The reply or failure goes to handleBindResult, which decides what the dialog
                    // shows.
                    handleBindResult(e, result);
                });
    }

    /**
     * Asks the server to send a verification code to the entered number. Type is "AccBind" in bind
     * mode and "Login" otherwise, the request times out after 15 seconds, and the reply goes to a
     * LoginCallback that is handed this activity.
     */
    private void onSendCodeClick(View v) {
        if (countdownSeconds == 0) {
            verifyType = bindMode ? "AccBind" : "Login";
            phone = phoneField.getText().toString();
            requestUrl = testServer ? "https://test.gamesdk.example/auth_sdk/sendPhoneAuth/" : "https://api.gamesdk.example/auth_sdk/sendPhoneAuth/";
            Ion.with(this)
                    .load("POST", requestUrl)
                    .setTimeout(15000)
                    .setBodyParameter("Type", verifyType)
                    .setBodyParameter("GameID", gameId)
                    .setBodyParameter("Codes", String.valueOf(countryCode))
                    .setBodyParameter("Phone", phone)
                    .asString()
                    .setCallback(new LoginCallback(this));
        } else {
            // Tells the user how many seconds remain before another code can be requested.
            Toast.makeText(this, "請等待" + countdownSeconds + "秒後再獲取驗證碼", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds and posts the game login request. The device model is normalised first: with
     * MANUFACTURER "samsung" and MODEL "SM-G991B" the model does not start with the manufacturer,
     * so it becomes "Samsung SM-G991B" and then "Samsung+SM-G991B" once URL-encoded; with "HTC"
     * and "HTC One" the model is only capitalised.
     */
    public final void loginGame(String accountName, int loginType, String password, String email) {

        long timestamp = System.currentTimeMillis() / 1000L;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (model.startsWith(manufacturer))
            model = capitalize(model);
        else
            model = capitalize(manufacturer) + " " + model;

        model = URLEncoder.encode(model);

        String phoneID = "";
        phoneID = URLEncoder.encode(phoneID);

        // For phone login the password is the verification code; the encoded form is both signed
        // and sent.
        String pwd = URLEncoder.encode(password);
        String platform = "1";
        String sdkNo = sdkVersion;
        // Signed fields in order: account, encoded password, timestamp, gameId, fixed string,
        // loginType.
        String sign = md5(accountName + pwd + timestamp + gameId + "SIGN_SECRET_PLACEHOLDER" + loginType);
        String AppsflyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(this);
        SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
        // Attribution values saved elsewhere in the same file; when they are missing,
        // "null_source" and "null_campaign" are sent instead.
        String AppsflyerMediaSource = settings.getString("mediasource", "null_source");
        String AppsflyerCampaign = settings.getString("campaign", "null_campaign");
        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("Codes", countryCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Desc is the JSON text holding only the region code, for example {"Codes":886}.
        String desc = jsonobject.toString();

        requestUrl = testServer ? "https://test.gamesdk.example/auth_login/auth_game/" : "https://api.gamesdk.example/auth_login/auth_game/";
        Ion.with(PhoneLogin.this)
                .load("POST", requestUrl)
                .setTimeout(15000)
                .setBodyParameter("LoginType", String.valueOf(loginType))
                .setBodyParameter("AccID", accountName)
                .setBodyParameter("Pwd", pwd)
                .setBodyParameter("GameID", gameId)
                .setBodyParameter("SdkNo", sdkNo)
                .setBodyParameter("ApkNo", apkNo)
                .setBodyParameter("timecall", String.valueOf(timestamp))
                .setBodyParameter("Email", email)
                .setBodyParameter("sign", sign)
                .setBodyParameter("PhoneID", phoneID)
                .setBodyParameter("PhoneModel", model)
                .setBodyParameter("OsVersion", Build.VERSION.RELEASE)
                .setBodyParameter("Platform", platform)
                .setBodyParameter("AppsflyerId", AppsflyerId)
                .setBodyParameter("AppsflyerMediaSource", AppsflyerMediaSource)
                .setBodyParameter("AppsflyerCampaign", AppsflyerCampaign)
                .setBodyParameter("Desc", desc)
                .asString()
                .setCallback((e, result) -> {
                    // loginType is captured so the handler can store it as the device's current
                    // LoginType.
                    handleLoginResult(loginType, e, result);
                });
    }

    /**
     * Each call builds a new dialog and replaces verifyDialog, so onConfirm only dismisses the
     * most recent one.
     */
    public final void showVerifyDialog(String title, String authCode) {
        verifyDialog = new MessageDialog(this, title, authCode);
        verifyDialog.callback = this;
        verifyDialog.show();
    }

    /**
     * Handles the bind reply. Status 1 saves the account flags and shows a success dialog; any
     * other status shows the server's desc. Any parse or lookup failure, including a missing
     * reply, shows a generic bind error.
     */
    private void handleBindResult(Exception e, String result) {
        try {
            JSONObject jsonobject = new JSONObject(result);
            String str_auth = jsonobject.getString("auth");
            String str_desc = jsonobject.getString("desc");

            // A non-numeric auth value throws NumberFormatException, which the outer catch turns
            // into the generic error dialog.
            switch (Integer.valueOf(str_auth)) {
                //確認成功
                case 1:
                    JSONObject data = jsonobject.getJSONObject("desc");
                    String showPlus = data.getString("AccWSGFlag");
                    // These keys are stored without a suffix, unlike the "_7" keys written at
                    // login.
                    preferences.edit().putString("SGAccID", data.getString("SGAccID")).apply();
                    preferences.edit().putString("AccWSGFlag", data.getString("AccWSGFlag")).apply();
                    // optString returns "" for a missing key, so both a missing and an empty
                    // PartnerName are stored as "0".
                    if ("".equals(data.optString("PartnerName")))
                        preferences.edit().putString("PartnerName", "0").apply();
                    else
                        preferences.edit().putString("PartnerName", data.getString("PartnerName")).apply();
                    // Must be set before the dialog is shown, so that confirming the success
                    // message finishes the activity.
                    bindSuccess = true;
                    showVerifyDialog("帳號綁定", "手機門號綁定成功");
                    return;
                default:
                    // bindSuccess stays false here, so confirming this message leaves the screen
                    // open for another try.
                    showVerifyDialog("帳號綁定", str_desc);
            }

        } catch (Exception exception) {
            showVerifyDialog("帳號綁定", "錯誤:帳號綁定錯誤");
            return;
        }
    }

    private void handleLoginResult(int loginType, Exception e, String result) {
        try {
            // a failed request arrives as an exception with no result
            if (e != null)
                throw e;
            // A null result cannot reach this point, because any error was rethrown above.
            JSONObject jsonobject = new JSONObject(result);
            String str_auth = jsonobject.getString("auth");
            switch (Integer.valueOf(str_auth).intValue()) {
                //登入成功
                case 1:
                    JSONObject data = jsonobject.getJSONObject("desc");
                    // Local variable that shadows the field; it opens the same "Preference" file.
                    SharedPreferences preferences = getSharedPreferences("Preference", MODE_PRIVATE);
                    preferences.edit().putInt("LoginType", loginType).apply();

                    HashMap<String, Object> eventValues = new HashMap<String, Object>();
                    eventValues.put("login_mobile", "login_mobile");
                    // Two AppsFlyer events are logged per login, one specific to phone login and
                    // one running total, and the server Uid becomes the customer id.
                    AppsFlyerLib.getInstance().logEvent(this, "login_mobile", eventValues);

                    eventValues = new HashMap<String, Object>();
                    eventValues.put("login_total", "login_total");
                    AppsFlyerLib.getInstance().logEvent(this, "login_total", eventValues);
                    AppsFlyerLib.getInstance().setCustomerUserId(data.getString("Uid"));

                    // For the listed game IDs the Guid is kept as returned; for any other ID it
                    // gets a "G." prefix, so Guid "123" becomes "G.123" for game "ABC" but stays
                    // "123" for "TST".
                    if (gameId.equals("NBS") || gameId.equals("NAC") ||
                            gameId.equals("NAD") || gameId.equals("LAD") ||
                            gameId.equals("NAN") || gameId.equals("NBM") ||
                            gameId.equals("NBH") || gameId.equals("NBP") ||
                            gameId.equals("TST") || gameId.equals("NBT") ||
                            gameId.equals("NBU"))
                        this.guid = data.getString("Guid");
                    else
                        this.guid = "G." + data.getString("Guid");

                    // Written under the "_7" suffix, which is the one bindAccount reads when
                    // LoginType is 7.
                    preferences.edit().putString("Uid_7", data.getString("Uid")).apply();
                    preferences.edit().putString("Guid_7", guid).apply();
                    preferences.edit().putString("AccID_7", data.getString("AccID")).apply();
                    preferences.edit().putString("SGAccID_7", data.getString("SGAccID")).apply();
                    preferences.edit().putString("RecoveryID_7", data.getString("RecoveryID")).apply();
                    preferences.edit().putString("Token_7", data.getString("Token")).apply();
                    preferences.edit().putString("ProjectID_7", data.getString("ProjectID")).apply();
                    preferences.edit().putString("CreateDate_7", data.getString("CreateDate")).apply();
                    preferences.edit().putString("LastLogin_7", data.getString("LastLogin")).apply();
                    // Sets the Firebase user and logs a "login" event with method "PhoneLogin".
                    analytics.setUserId(data.getString("Uid"));
                    Bundle params = new Bundle();
                    params.putString("method", "PhoneLogin");
                    analytics.logEvent("login", params);

                    // Each key is applied on its own, so if a later getString throws on a missing
                    // field, the values already written stay saved and the JSONException handler
                    // shows the database error.
                    preferences.edit().putString("Float_Acc", data.getString("Float_Acc")).apply();
                    preferences.edit().putString("Float_Order", data.getString("Float_Order")).apply();
                    preferences.edit().putString("Float_Service", data.getString("Float_Service")).apply();
                    preferences.edit().putString("Float_Fans", data.getString("Float_Fans")).apply();
                    preferences.edit().putString("Float_News", data.getString("Float_News")).apply();
                    preferences.edit().putString("Float_Award", data.getString("Float_Award")).apply();
                    preferences.edit().putString("Float_Award_Hami", data.getString("Float_Award_Hami")).apply();
                    preferences.edit().putString("AccWSGFlag", data.getString("AccWSGFlag")).apply();

                    // Marks the device as logged in; the failure branch resets it to false.
                    preferences.edit().putBoolean("SDK_LOGIN", true).apply();
                    preferences.edit().putInt("LoginType", loginType).apply();
                    if ("".equals(data.optString("PartnerName")))
                        preferences.edit().putString("PartnerName", "0").apply();
                    else
                        preferences.edit().putString("PartnerName", data.getString("PartnerName")).apply();
                    // On success no dialog is shown: the Guid and Token are broadcast and the
                    // activity finishes.
                    Intent intent = new Intent();
                    intent.putExtra("Guid", guid);
                    intent.putExtra("Token", data.getString("Token"));
                    intent.setAction(LOGIN_SUCCESS_ACTION);
                    sendBroadcast(intent);
                    finish();
                    return;
                default:
                    // On failure the stored login flag is cleared, the server's desc is broadcast
                    // as an error, and it is also shown in a dialog, so the screen stays open.
                    getSharedPreferences("Preference", MODE_PRIVATE).edit().putBoolean("SDK_LOGIN", false).apply();
                    String desc = jsonobject.getString("desc");
                    Intent intent2 = new Intent();
                    intent2.putExtra("desc", desc);
                    intent2.setAction(LOGIN_ERROR_ACTION);
                    sendBroadcast(intent2);
                    showVerifyDialog("平台登入", desc);

                    return;
            }
        } catch (JSONException e2) {
            // Covers a malformed reply or a missing field read with getString.
            showVerifyDialog("平台登入", "資料庫讀取資料錯誤");
        } catch (Exception e3) {
            // Network failures rethrown from Ion are told apart by type; anything else, such as a
            // non-numeric auth, gets the generic message.
            if (e3 instanceof TimeoutException)
                showVerifyDialog("平台登入", "連線逾時，請確認您的網路狀態再重新嘗試");
            else if (e3 instanceof ConnectException)
                showVerifyDialog("平台登入", "連線失敗，請確認您的網路狀態再重新嘗試");
            else {
                showVerifyDialog("平台登入", "平台登入錯誤");
            }
        }
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset. Each of
     * the 16 digest bytes is formatted as two uppercase hex digits, giving 32 characters that are
     * then lowercased; for example md5("") is "d41d8cd98f00b204e9800998ecf8427e". If the digest
     * cannot be created, it returns "".
     */
    public static String md5(String pInput) {
        try {
            MessageDigest lDigest = MessageDigest.getInstance("md5");
            lDigest.update(pInput.getBytes());
            byte[] lHashValue = lDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : lHashValue) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString().toLowerCase();
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * Submits the entered phone and code. In bind mode they go to bindAccount with partner name
     * "MobilePhone"; otherwise they go to loginGame as login type 7, with the code as the password
     * and an empty email.
     */
    private void onLoginClick(View v) {
        if (bindMode) {
            if(phoneField.getText() == null|| verifyField.getText()==null)
                return;
            phone = phoneField.getText().toString();
            verifyCode = verifyField.getText().toString();
            bindAccount(phone, verifyCode, "MobilePhone");
        } else {
            if(phoneField.getText() == null|| verifyField.getText()==null)
                return;
            phone = phoneField.getText().toString();
            verifyCode = verifyField.getText().toString();
            loginGame(phone, 7, verifyCode, "");
        }
    }

    /**
     * Upper-cases only the first character: "samsung" becomes "Samsung", a string that already
     * starts with a capital is returned as is, and null or empty gives "".
     */
    public final String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    //當按下確認 帳號綁定結束
    @Override
    public void onConfirm() {
        // The dialog is always dismissed; the activity closes only after a successful bind.
        verifyDialog.dismiss();
        if (bindSuccess)
            finish();
    }

    //透過返回鍵取消
    @Override
    public void onBackPressed() {
        // Goes back to AccountManager in bind mode, or to sdk_login with the game ID otherwise,
        // and finishes this activity so it does not stay on the back stack.
        Intent sdkLogin;
        if (bindMode) {
            sdkLogin = new Intent();
            sdkLogin.setClass(this, AccountManager.class);
        } else {
            sdkLogin = new Intent();
            sdkLogin.putExtra("GAME_ID", gameId);
            sdkLogin.setClass(this, sdk_login.class);
        }
        startActivity(sdkLogin);
        finish();
    }

    /**
     * Views and layouts are looked up by resource name at runtime, so the host app must define
     * them under these exact names. The launching intent must have extras, because getExtras() is
     * used without a null check; a missing "Bind" extra reads as false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(5894);
        layoutResId = getResources().getIdentifier("phonelogin", "layout", getPackageName());
        int spinnerId = getResources().getIdentifier("nationspinner", "id", getPackageName());
        int phoneFieldId = getResources().getIdentifier("phonefield", "id", getPackageName());
        int verifyFieldId = getResources().getIdentifier("typeverification", "id", getPackageName());
        int sendCodeButtonId = getResources().getIdentifier("verify", "id", getPackageName());
        int loginButtonId = getResources().getIdentifier("phonelogin", "id", getPackageName());
        int spinnerLayoutResId = getResources().getIdentifier("spinner", "layout", getPackageName());
        Bundle extras = getIntent().getExtras();
        gameId = extras.getString("GameID");
        bindMode = extras.getBoolean("Bind");

        this.analytics = FirebaseAnalytics.getInstance(this);

        setContentView(layoutResId);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        this.setFinishOnTouchOutside(false);
        nationSpinner = findViewById(spinnerId);
        phoneField = findViewById(phoneFieldId);
        verifyField = findViewById(verifyFieldId);
        sendCodeButton = findViewById(sendCodeButtonId);
        loginButton = findViewById(loginButtonId);
        // The item order must match the index-to-code mapping in the selection listener below.
        String[] nationItems = {"台灣", "香港", "澳門"};
        countryAdapter = new ArrayAdapter<>(this, spinnerLayoutResId, nationItems);
        countryAdapter.setDropDownViewResource(spinnerLayoutResId);
        nationSpinner.setAdapter(countryAdapter);
        nationSpinner.setSelection(0);
        nationSpinner.setGravity(Gravity.LEFT);

        nationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                nationSpinner.setSelection(index);
                if (index == 0) {
                    countryCode = 886;
                } else if (index == 1) {
                    countryCode = 852;
                } else if (index == 2) {
                    countryCode = 853;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        sendCodeButton.setTextColor(Color.parseColor("#000000"));
        sendCodeButton.setOnClickListener(v -> {
            onSendCodeClick(v);
        });

        loginButton.setOnClickListener(v -> {
            onLoginClick(v);
        });


        // "Version" must contain a colon before the first underscore: for "a:1.2.3_b",
        // split("_")[0] is "a:1.2.3" and split(":")[1] is "1.2.3". With the empty default there is
        // no index 1, so an ArrayIndexOutOfBoundsException is thrown during onCreate.
        preferences = getSharedPreferences("Preference", MODE_PRIVATE);
        String version = preferences.getString("Version", "");
        sdkVersion = version.split("_")[0].split(":")[1];
        int versionCode;

        PackageManager manager = getPackageManager();
        try {
            // Falls back to 0 if the package cannot be found; with versionCode 42 apkNo becomes
            // "G_42".
            versionCode = manager.getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
            e.printStackTrace();
        }

        this.apkNo = "G" + "_" + versionCode;

    }


}
