/*
 * Shows either a first-run terms screen or a screen of login choices. The choices are quick
 * account, account and password, phone, Facebook and Google. Each choice that stays on this screen
 * ends in sendLoginRequest, which posts a signed form to the auth endpoint through Ion and passes
 * the reply to handleLoginResponse. On success, handleLoginResponse stores the account fields in
 * the "Preference" SharedPreferences under keys suffixed by login type, sets SDK_LOGIN and
 * LoginType, and then opens InstantLogin or broadcasts ACTION_LOGIN_SUCCESS. onResume reads
 * SDK_LOGIN and LoginType back to replay the last login on its own. Click handlers disable the
 * login buttons while a request is pending, and the failure paths enable them again.
 */
package com.velmerex.softstarsdk;

import app.floating.FacebookLoginCallback;
import app.floating.LoginTokenCallback;
import app.floating.MessageDialog;
import app.floating.PolicyDialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;

import java.net.ConnectException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MessageDialog.Callback so that confirming a dialog opened by showMessageDialog comes
 * back to onConfirm, which dismisses it.
 */
public class sdk_login extends Activity implements MessageDialog.Callback {
    /**
     * Both action names get AnalyticsApplication.actionSuffix in the static block, so a receiver
     * must build its filter with the same suffix to match.
     */
    public static final String ACTION_LOGIN_SUCCESS;
    public static final String ACTION_LOGIN_ERROR;
    public FirebaseAnalytics firebaseAnalytics;
    /**
     * Resource ids here are looked up by name at runtime with getIdentifier, not through a
     * generated R class.
     */
    public int privacyStringId;
    /**
     * Read from the "firstRun" key, which defaults to true and is set to false only when the terms
     * are accepted in onAgreeConfirmClick.
     */
    public boolean isFirstRun;

    /**
     * These buttons are bound only on the login layout in onCreate, so they stay null while the
     * policy screen is shown.
     */
    public Button privacyButton;
    public Button userButton;
    public Button sdkLoginButton;
    public Button phoneLoginButton;
    public Button facebookLoginButton;
    public Button googleLoginButton;
    public Button recoverButton;
    /**
     * Comes from the GAME_ID extra when the intent has extras, and otherwise from the stored
     * "GameID" preference.
     */
    public String gameId;
    /**
     * Both version tags are set only on the login-layout path of onCreate and go into every login
     * request as SdkNo and ApkNo.
     */
    public String sdkNo;
    public String apkNo;
    public String authUrl;
    /**
     * Bound only once showAccountLogin has switched to the account layout.
     */
    public EditText accountInput;
    public EditText passwordInput;
    public CheckBox agreeCheckBox;
    public TextView contractText;
    public int contractStringId;
    public TextView privacyText;

    /**
     * A new manager is created on each Facebook click, and onActivityResult forwards results only
     * while this is non-null.
     */
    public CallbackManager callbackManager = null;
    /**
     * These flags decide whether a successful Facebook (type 4) or Google (type 10) login opens
     * InstantLogin or only broadcasts success.
     */
    public boolean isFirstRunGoogle;
    public boolean isFirstRunFb;
    /**
     * Assigned in onCreate, so onSdkLoginClick and sendLoginRequest must not run before onCreate.
     */
    public SharedPreferences preferences;
    /**
     * Set from the response Guid, with a "G." prefix unless the game ID is in the list checked in
     * handleLoginResponse.
     */
    public String guid;
    public boolean useTestServer;

    public GoogleSignInClient googleSignInClient;
    /**
     * Confirm button of the policy screen; onAgreeChanged enables it only while the agree box is
     * checked.
     */
    public Button loginButton;
    /**
     * Keeps the intent that started this activity so that the back key and a request-code-1 result
     * can relaunch the same screen.
     */
    public Intent launchIntent;
    /**
     * Holds the dialog most recently opened by showMessageDialog; each call replaces it, so
     * onConfirm dismisses only the newest one.
     */
    public MessageDialog dialog;
    public ScrollView scrollViewLeft;
    public ScrollView scrollViewRight;

    public PolicyDialog privacyDialog;
    public PolicyDialog contractDialog;

    /**
     * Starts a Facebook login asking for the public_profile and email read permissions, with
     * results going through the manager kept in callbackManager.
     */
    public class FacebookLoginClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            // A fresh manager is made for each attempt, so onActivityResult forwards the result to
            // the one registered with this login.
            sdk_login.this.callbackManager = CallbackManager.Factory.create();
            final LoginManager loginManager = LoginManager.getInstance();
            // Clearing SDK_LOGIN stops onResume, which runs again when the Facebook screen
            // returns, from replaying the previously stored login.
            sdk_login.this.getSharedPreferences("Preference", MODE_PRIVATE).edit().putBoolean("SDK_LOGIN", false).apply();
            loginManager.registerCallback(sdk_login.this.callbackManager, new FacebookLoginCallback(sdk_login.this));
            loginManager.logInWithReadPermissions(sdk_login.this, Arrays.asList("public_profile", "email"));
            // Disabled so that no second login can start while the Facebook UI is open.
            sdk_login.this.disableLoginButtons();
        }
    }

    static {
        ACTION_LOGIN_SUCCESS = "com.softstarSDK.SDK_LOGIN_SUCCESS_" + AnalyticsApplication.actionSuffix;
        ACTION_LOGIN_ERROR = "com.softstarSDK.SDK_LOGIN_ERROR_" + AnalyticsApplication.actionSuffix;
    }

    public sdk_login() {
        // The choice of test or live server is fixed once per instance and later used by
        // sendLoginRequest to pick authUrl.
        this.useTestServer = AnalyticsApplication.isTestServer();
    }

    /**
     * Accepts passwords of 6 to 16 characters, bounds included: 5 characters is rejected with a
     * toast, and 16 is sent. The request uses type 6 with the typed account and an empty email.
     */
    private void onAccountLoginClick(View view) {
        if (this.passwordInput.getText().length() < 6 || this.passwordInput.getText().length() > 16) {
            Toast.makeText(this, "請確認密碼長度正確", Toast.LENGTH_LONG).show();
            return;
        }
        sendLoginRequest(this.accountInput.getText().toString(), 6, this.passwordInput.getText().toString(), "");
    }

    /**
     * Reads the box state rather than the isChecked argument; both give the same value inside this
     * listener.
     */
    private void onAgreeChanged(CompoundButton view, boolean isChecked) {
        if (agreeCheckBox.isChecked()) {
            this.loginButton.setEnabled(true);
            return;
        }
        this.loginButton.setEnabled(false);
    }

    /**
     * With no stored Uid_0 it sends a type 0 request with empty credentials. Otherwise it replays
     * the saved quick account as type 3 with AccID_0 and Token_0. The request is asynchronous, so
     * the buttons are disabled before any response arrives.
     */
    private void onSdkLoginClick(View view) {
        if (this.preferences.getString("Uid_0", "").isEmpty()) {
            sendLoginRequest("", 0, "", "");
        }else{
            sendLoginRequest(preferences.getString("AccID_0", ""), 3, preferences.getString("Token_0", ""), "");
        }
        disableLoginButtons();
    }

    /**
     * Replaces the content view in this same activity, so the login buttons stay bound to views
     * that are no longer on screen.
     */
    private void onRecoverClick(View view) {
        showAccountLogin();
    }

    /**
     * Finishing here means the back key in PhoneLogin does not come back to this screen.
     */
    private void onPhoneLoginClick(View view) {
        final Intent intent = new Intent();
        intent.putExtra("GameID", this.gameId);
        intent.setClass(this, PhoneLogin.class);
        this.startActivity(intent);
        finish();
    }

    private void onContractClick(View view) {
        contractDialog.show();
    }

    private void onPrivacyClick(View view) {
        privacyDialog.show();
    }

    /**
     * firstRun is stored as false before the activity restarts with its own intent, so the new
     * onCreate takes the login-layout branch instead of showing the terms again.
     */
    private void onAgreeConfirmClick(View view) {
        if (agreeCheckBox.isChecked()) {
            preferences.edit().putBoolean("firstRun", false).apply();
            finish();
            startActivity(getIntent());
        } else {
            Toast.makeText(this, "請同意以上條款後進行登入", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Restarts with the original intent, which brings the account layout back to the button
     * layout, or reloads the terms on first run.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        this.startActivity(launchIntent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved before anything else so that onBackPressed and onActivityResult can relaunch the
        // same screen.
        launchIntent = getIntent();
        // The no-title feature has to be requested before any setContentView call below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View decorView = this.getWindow().getDecorView();
        // Sticky immersive mode hides the status and navigation bars; a swipe shows them briefly,
        // and they hide again afterwards.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        decorView.setSystemUiVisibility(uiOptions);


        AppEventsLogger.newLogger(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // preferences is assigned inside this expression, and every later read in this method
        // depends on that assignment.
        this.isFirstRun = (preferences = getSharedPreferences("Preference", MODE_PRIVATE)).getBoolean("firstRun", true);
        this.isFirstRunFb = this.preferences.getBoolean("firstRunFB", true);
        this.isFirstRunGoogle = this.preferences.getBoolean("firstRunGoogle", true);
        // On first run SDK_LOGIN is written as false before the policy screen is shown. The check
        // in onResume then stops at its first operand and never reaches the login buttons, which
        // are still null.
        if (this.isFirstRun) {
            preferences.edit().putBoolean("SDK_LOGIN", false).apply();
            showPolicyScreen();
        } else {
            // getIdentifier returns 0 when no resource has the given name, so each layout and view
            // name must exist in the host app.
            this.setContentView(this.getResources().getIdentifier("login", "layout", this.getPackageName()));
            this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            this.setFinishOnTouchOutside(false);


            final int facebook_button = this.getResources().getIdentifier("btnFBLogin", "id", this.getPackageName());
            final int sdk_button = this.getResources().getIdentifier("btnSDKLogin", "id", this.getPackageName());
            final int google_button = this.getResources().getIdentifier("btnGoogleLogin", "id", this.getPackageName());
            final int phone_button = this.getResources().getIdentifier("btnPhoneLogin", "id", this.getPackageName());
            final int version_text = this.getResources().getIdentifier("version", "id", this.getPackageName());
            final int recover_button = this.getResources().getIdentifier("btnRecover", "id", this.getPackageName());
            this.facebookLoginButton = this.findViewById(facebook_button);
            this.sdkLoginButton = this.findViewById(sdk_button);
            this.phoneLoginButton = this.findViewById(phone_button);
            this.recoverButton = this.findViewById(recover_button);
            this.googleLoginButton = this.findViewById(google_button);

            final Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                this.gameId = extras.getString("GAME_ID");
            } else {
                this.gameId = this.preferences.getString("GameID", "");
            }
            // For game ID "NBD", only the Google and recover buttons stay visible.
            if (this.gameId.equals("NBD")) {
                this.facebookLoginButton.setVisibility(View.GONE);
                this.sdkLoginButton.setVisibility(View.GONE);
                this.phoneLoginButton.setVisibility(View.GONE);
            }


            this.facebookLoginButton.setOnClickListener(new FacebookLoginClickListener());

            // The Google flow starts the sign-in activity with request code 30678, and
            // onActivityResult turns its result into a type 10 login.
            googleLoginButton.setOnClickListener(view -> {

                int identifier_defaut_web_client_id = this.getResources().getIdentifier("default_web_client_id", "string", this.getPackageName());
                // Posts the default_web_client_id string and passes the reply to
                // LoginTokenCallback; the sign-in below goes ahead without waiting for it.
                Ion.with(this)
                        .load("https://api3.relay-host.example/test.php")
                        .setBodyParameter("default_web_client_id", this.getString(identifier_defaut_web_client_id))
                        .asString()
                        .setCallback(new LoginTokenCallback(this));

                // Requests an ID token for the configured web client ID along with the email
                // address.
                GoogleSignInOptions gso = this.getString(identifier_defaut_web_client_id) != null ?
                        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestIdToken(this.getString(identifier_defaut_web_client_id))
                                .requestEmail()
                                .build()
                        : new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();
                googleSignInClient = GoogleSignIn.getClient(this, gso);
                Intent signInIntent = googleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, 30678);
                disableLoginButtons();
            });

            sdkLoginButton.setOnClickListener(this::onSdkLoginClick);
            recoverButton.setOnClickListener(this::onRecoverClick);
            phoneLoginButton.setOnClickListener(this::onPhoneLoginClick);
            // The stored "Version" must contain ':' before its first '_'. For example, "X:2.1_b"
            // splits to "X:2.1" and then to "2.1", giving sdkNo "G_2.1".
            String version = preferences.getString("Version", "");
            sdkNo = "G_" + version.split("_")[0].split(":")[1];
            PackageManager pm = this.getPackageManager();
            int versionCode = 0;
            try {
                // If the package lookup fails, versionCode stays 0 and apkNo becomes "G_0".
                versionCode = pm.getPackageInfo(this.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            apkNo = "G_" + versionCode;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replays the stored login each time the activity comes back to the foreground, picking the
     * credentials by the saved LoginType.
     */
    @Override
    public void onResume() {
        super.onResume();
        final SharedPreferences preferences = this.getSharedPreferences("Preference", MODE_PRIVATE);
        // Requires SDK_LOGIN to be true and four buttons to be enabled; the Google button is not
        // checked. Click handlers disable these buttons, so a login started by a click is not
        // replayed a second time.
        if (preferences.getBoolean("SDK_LOGIN", false) && this.facebookLoginButton.isEnabled() && this.sdkLoginButton.isEnabled() && this.recoverButton.isEnabled() && this.phoneLoginButton.isEnabled()) {
            this.disableLoginButtons();
            // Types 0, 3 and 6 share the "_0" slot, so any of them is replayed as a quick-account
            // login.
            if (preferences.getInt("LoginType", 0) == 0 || preferences.getInt("LoginType", 0) == 3 || preferences.getInt("LoginType", 0) == 6) {
                if (preferences.getString("Uid_0", "").isEmpty()) {
                    sendLoginRequest("", 0, "", "");
                }else{
                    sendLoginRequest(preferences.getString("AccID_0", ""), 3, preferences.getString("Token_0", ""), "");
                }
            } else if (preferences.getInt("LoginType", 0) == 4) {
                // Type 4 is replayed as type 3 with the unsuffixed AccID and Token keys.
                sendLoginRequest(preferences.getString("AccID", ""), 3, preferences.getString("Token", ""), "");
            } else if (preferences.getInt("LoginType", 0) == 7) {
                sendLoginRequest(preferences.getString("AccID_7", ""), 7, preferences.getString("Token_7", ""), "");
            } else if (preferences.getInt("LoginType", 0) == 10){
                // Type 10 reuses the Google account that is still signed in; if there is none, the
                // buttons are enabled again for a manual choice.
                GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(this);
                if (acct != null) {
                    sendLoginRequest(acct.getId(),  10, "" , acct.getEmail());
                } else {
                    this.enableLoginButtons();
                }
            }
            else {
                // Any other stored type does not replay and just gives the buttons back.
                this.enableLoginButtons();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The Facebook SDK receives every result here and picks out its own request codes.
        if (this.callbackManager != null) {
            this.callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // A successful result for request code 1 starts the original intent again; this activity
        // is not finished here.
        if (resultCode == RESULT_OK && requestCode == 1) {
            startActivity(launchIntent);
        }
        if (requestCode == 30678) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in failed or was cancelled, and the
                // exception message goes into the dialog.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                sendLoginRequest(account.getId(), 10, "", account.getEmail());
            } catch (ApiException e) {
                this.enableLoginButtons();
                showMessageDialog("Google登入", "登入錯誤" + e.getMessage());
            }
        }

    }

    public final void showMessageDialog(final String title, final String message) {
        dialog = new MessageDialog(this, title, message);
        dialog.callback = this;
        dialog.show();
    }

    /**
     * Runs from the Ion callback with the login type the request was made with. A reply whose auth
     * field is not 1 counts as a rejection, with desc holding a text message. Otherwise desc is an
     * object whose fields are saved and then trigger navigation or a broadcast.
     */
    private void handleLoginResponse(final int loginType, final Exception ex, final String response) {
        try {
            // a failed request arrives as an exception with no response
            if (ex != null)
                throw ex;
            final JSONObject jsonObject = new JSONObject(response);
            // auth arrives as a string. A non-numeric value makes Integer.valueOf throw
            // NumberFormatException, which lands in the generic catch and shows the general error.
            if (Integer.valueOf(jsonObject.getString("auth")) != 1) {
                this.enableLoginButtons();
                // On rejection the error broadcast carries the server desc text and SDK_LOGIN is
                // cleared, so onResume will not replay these credentials.
                this.getSharedPreferences("Preference", MODE_PRIVATE).edit().putBoolean("SDK_LOGIN", false).apply();
                final String desc = jsonObject.getString("desc");
                final Intent intent = new Intent();
                intent.putExtra("desc", desc);
                intent.setAction(sdk_login.ACTION_LOGIN_ERROR);
                sdk_login.this.sendBroadcast(intent);
                this.showMessageDialog("平台登入", desc);
                return;
            }
            final JSONObject data = jsonObject.getJSONObject("desc");
            final SharedPreferences sharedPreferences = this.getSharedPreferences("Preference", MODE_PRIVATE);
            // LoginType is written here first and again near the end of the success path, once all
            // fields are stored.
            sharedPreferences.edit().putInt("LoginType", loginType).apply();
            sharedPreferences.edit().putString("PartnerID", data.getString("PartnerID")).apply();
            // SocialLoginStatus is a JSON object nested inside a string. PartnerName at this point
            // is still the value saved by the previous login, because it is rewritten further
            // down.
            if (new JSONObject(data.getString("SocialLoginStatus")).getString("4").equals("0") && sharedPreferences.getString("PartnerName", "").equals("FaceBook") && loginType == 3) {
                sharedPreferences.edit().putBoolean("SDK_LOGIN", false).apply();
            }
            // AppsFlyer event names come from the partner ID; an ID outside the three named ones,
            // such as "X", is logged as "login_X".
            final HashMap<String, Object> hashMap = new HashMap<String, Object>();
            final String partnerId = data.getString("PartnerID");
            if (partnerId.equals("FaceBook")) {
                hashMap.put("login_facebook", "login_facebook");
                AppsFlyerLib.getInstance().logEvent(this, "login_facebook", hashMap);
            }
            else if (partnerId.equals("MobilePhone")) {
                hashMap.put("login_mobile", "login_mobile");
                AppsFlyerLib.getInstance().logEvent(this, "login_mobile", hashMap);
            }
            else if (partnerId.equals("Softstar")) {
                hashMap.put("login_playnow", "login_playnow");
                AppsFlyerLib.getInstance().logEvent(this, "login_playnow", hashMap);
            }
            else {
                hashMap.put("login_" + partnerId, "login_" + partnerId);
                AppsFlyerLib.getInstance().logEvent(this, "login_" + partnerId, hashMap);
            }
            final HashMap<String, Object> totalMap = new HashMap<String, Object>();
            totalMap.put("login_total", "login_total");
            // login_total is logged on each successful login, whatever the partner.
            AppsFlyerLib.getInstance().logEvent(this, "login_total", totalMap);
            AppsFlyerLib.getInstance().setCustomerUserId(data.getString("Uid"));
            // The Guid is kept unchanged for the listed game IDs; any other game ID gets a "G."
            // prefix, so Guid "123" for "NBD" becomes "G.123".
            if (!this.gameId.equals("NBS") && !this.gameId.equals("NAC") && !this.gameId.equals("NAD") && !this.gameId.equals("LAD") && !this.gameId.equals("NAN") && !this.gameId.equals("NBM") && !this.gameId.equals("NBH") && !this.gameId.equals("NBP") && !this.gameId.equals("TST") && !this.gameId.equals("NBT") && !this.gameId.equals("NBU")) {
                this.guid = "G." + data.getString("Guid");
            }
            else {
                this.guid = data.getString("Guid");
            }
            // Type 4 stores its fields under unsuffixed keys, which is where onResume reads the
            // type 4 AccID and Token.
            if (loginType == 4) {
                sharedPreferences.edit().putString("Guid", this.guid).apply();
                sharedPreferences.edit().putString("Uid", data.getString("Uid")).apply();
                sharedPreferences.edit().putString("AccID", data.getString("AccID")).apply();
                sharedPreferences.edit().putString("SGAccID", data.getString("SGAccID")).apply();
                sharedPreferences.edit().putString("RecoveryID", data.getString("RecoveryID")).apply();
                sharedPreferences.edit().putString("Token", data.getString("Token")).apply();
                sharedPreferences.edit().putString("ProjectID", data.getString("ProjectID")).apply();
                sharedPreferences.edit().putString("CreateDate", data.getString("CreateDate")).apply();
                sharedPreferences.edit().putString("LastLogin", data.getString("LastLogin")).apply();
                sharedPreferences.edit().putString("AccWSGFlag", data.getString("AccWSGFlag")).apply();
                sharedPreferences.edit().putBoolean("SDK_LOGIN", true).apply();
                sharedPreferences.edit().putInt("LoginType", loginType).apply();
            }
            // Types 0, 3 and 6 overwrite the same "_0" slot, so the latest of these logins is the
            // one that onSdkLoginClick and onResume replay.
            if (loginType == 0 || loginType == 3 || loginType == 6) {
                sharedPreferences.edit().putString("Uid_0", data.getString("Uid")).apply();
                sharedPreferences.edit().putString("Guid_0", this.guid).apply();
                sharedPreferences.edit().putString("AccID_0", data.getString("AccID")).apply();
                sharedPreferences.edit().putString("SGAccID_0", data.getString("SGAccID")).apply();
                sharedPreferences.edit().putString("RecoveryID_0", data.getString("RecoveryID")).apply();
                sharedPreferences.edit().putString("Token_0", data.getString("Token")).apply();
                sharedPreferences.edit().putString("ProjectID_0", data.getString("ProjectID")).apply();
                sharedPreferences.edit().putString("CreateDate_0", data.getString("CreateDate")).apply();
                sharedPreferences.edit().putString("LastLogin_0", data.getString("LastLogin")).apply();
                // AccWSGFlag has no type suffix in any branch, so the most recent login's value
                // wins.
                sharedPreferences.edit().putString("AccWSGFlag", data.getString("AccWSGFlag")).apply();
            }
            // Type 7 has its own "_7" slot, which onResume reads when replaying a type 7 login.
            if (loginType == 7) {
                sharedPreferences.edit().putString("Uid_7", data.getString("Uid")).apply();
                sharedPreferences.edit().putString("Guid_7", this.guid).apply();
                sharedPreferences.edit().putString("AccID_7", data.getString("AccID")).apply();
                sharedPreferences.edit().putString("SGAccID_7", data.getString("SGAccID")).apply();
                sharedPreferences.edit().putString("RecoveryID_7", data.getString("RecoveryID")).apply();
                sharedPreferences.edit().putString("Token_7", data.getString("Token")).apply();
                sharedPreferences.edit().putString("ProjectID_7", data.getString("ProjectID")).apply();
                sharedPreferences.edit().putString("CreateDate_7", data.getString("CreateDate")).apply();
                sharedPreferences.edit().putString("LastLogin_7", data.getString("LastLogin")).apply();
                sharedPreferences.edit().putString("AccWSGFlag", data.getString("AccWSGFlag")).apply();
            }
            // Type 10 writes an "_10" slot, but onResume replays Google logins from the signed-in
            // Google account, not from these keys.
            if (loginType == 10) {
                sharedPreferences.edit().putString("Uid_10", data.getString("Uid")).apply();
                sharedPreferences.edit().putString("Guid_10", this.guid).apply();
                sharedPreferences.edit().putString("AccID_10", data.getString("AccID")).apply();
                sharedPreferences.edit().putString("SGAccID_10", data.getString("SGAccID")).apply();
                sharedPreferences.edit().putString("RecoveryID_10", data.getString("RecoveryID")).apply();
                sharedPreferences.edit().putString("Token_10", data.getString("Token")).apply();
                sharedPreferences.edit().putString("ProjectID_10", data.getString("ProjectID")).apply();
                sharedPreferences.edit().putString("CreateDate_10", data.getString("CreateDate")).apply();
                sharedPreferences.edit().putString("LastLogin_10", data.getString("LastLogin")).apply();
                sharedPreferences.edit().putString("AccWSGFlag", data.getString("AccWSGFlag")).apply();
            }

            //Firebase
            firebaseAnalytics.setUserId(data.getString("Uid"));
            // The Firebase "login" method uses readable names for the three known partners and the
            // raw partner ID for the rest.
            Bundle params = new Bundle();
            if (partnerId.equals("FaceBook")) {
                params.putString("method", "FaceBook");
            } else if (partnerId.equals("MobilePhone")) {
                params.putString("method", "PhoneLogin");
            } else if (partnerId.equals("Softstar")) {
                params.putString("method", "InstantLogin");
            } else {
                params.putString("method", partnerId);
            }
            firebaseAnalytics.logEvent("login", params);



            // optString returns "" when the key is absent, so a missing PartnerName is stored as
            // "0".
            if ("".equals(data.optString("PartnerName"))) {
                sharedPreferences.edit().putString("PartnerName", "0").apply();
            }
            else {
                sharedPreferences.edit().putString("PartnerName", data.getString("PartnerName")).apply();
            }
            // getString throws JSONException on a missing key. Preferences written before that key
            // keep their new values, and the JSONException catch shows the data-read error.
            sharedPreferences.edit().putString("Float_Acc", data.getString("Float_Acc")).apply();
            sharedPreferences.edit().putString("Float_Order", data.getString("Float_Order")).apply();
            sharedPreferences.edit().putString("Float_Service", data.getString("Float_Service")).apply();
            sharedPreferences.edit().putString("Float_Fans", data.getString("Float_Fans")).apply();
            sharedPreferences.edit().putString("Float_News", data.getString("Float_News")).apply();
            sharedPreferences.edit().putString("Float_Award", data.getString("Float_Award")).apply();
            if ("".equals(data.optString("Float_Award_Hami"))) {
                sharedPreferences.edit().putString("Float_Award_Hami", "0").apply();
            }
            else {
                sharedPreferences.edit().putString("Float_Award_Hami", data.getString("Float_Award_Hami")).apply();
            }
            // SDK_LOGIN set to true is what lets onResume replay this login later.
            sharedPreferences.edit().putBoolean("SDK_LOGIN", true).apply();
            sharedPreferences.edit().putInt("LoginType", loginType).apply();


            // A type 0 login (a new quick account) opens InstantLogin with the Uid, RecoveryID,
            // Guid and Token.
            if (loginType == 0) {
                final Intent intent = new Intent();
                intent.putExtra("Uid", data.getString("Uid"));
                intent.putExtra("RecoveryID", data.getString("RecoveryID"));
                intent.putExtra("Guid", this.guid);
                intent.putExtra("Token", data.getString("Token"));
                intent.setClass(this, InstantLogin.class);
                this.startActivity(intent);
            }
            else if (loginType == 4) {
                // On a first Facebook run the account details are shown in InstantLogin; on later
                // runs only the success broadcast is sent.
                if (this.isFirstRunFb) {
                    final Intent intent = new Intent();
                    intent.putExtra("Uid", data.getString("Uid"));
                    intent.putExtra("RecoveryID", data.getString("RecoveryID"));
                    intent.putExtra("Guid", this.guid);
                    intent.putExtra("Token", data.getString("Token"));
                    intent.setClass(this, InstantLogin.class);
                    this.startActivity(intent);
                }
                else {
                    final Intent intent = new Intent();
                    intent.putExtra("Guid", this.guid);
                    intent.putExtra("Token", data.getString("Token"));
                    intent.setAction(sdk_login.ACTION_LOGIN_SUCCESS);
                    intent.setPackage(this.getPackageName());
                    this.sendBroadcast(intent);
                }
            }
            else if (loginType == 3 || loginType == 6 || loginType == 7) {
                // setPackage limits the success broadcast to receivers inside this app.
                final Intent intent = new Intent();
                intent.putExtra("Guid", this.guid);
                intent.putExtra("Token", data.getString("Token"));
                intent.setAction(sdk_login.ACTION_LOGIN_SUCCESS);
                intent.setPackage(this.getPackageName());
                this.sendBroadcast(intent);
            }
            else if (loginType == 10) {
                // Google logins follow the same rule as type 4, keyed on isFirstRunGoogle.
                if (this.isFirstRunGoogle) {
                    final Intent intent = new Intent();
                    intent.putExtra("Uid", data.getString("Uid"));
                    intent.putExtra("RecoveryID", data.getString("RecoveryID"));
                    intent.putExtra("Guid", this.guid);
                    intent.putExtra("Token", data.getString("Token"));
                    intent.setClass(this, InstantLogin.class);
                    this.startActivity(intent);
                }
                else {
                    final Intent intent = new Intent();
                    intent.putExtra("Guid", this.guid);
                    intent.putExtra("Token", data.getString("Token"));
                    intent.setAction(sdk_login.ACTION_LOGIN_SUCCESS);
                    intent.setPackage(this.getPackageName());
                    this.sendBroadcast(intent);
                }
            }
            else {
                // An unlisted login type leaves the activity open, with the data already saved.
                return;
            }
            // Finishing is the last step of every handled type, after the navigation or broadcast
            // has started.
            this.finish();
        }
        catch (final JSONException jsonException) {
            this.showMessageDialog("平台登入", "資料庫讀取資料錯誤");
            this.enableLoginButtons();
        } catch (final Exception e) {
            this.enableLoginButtons();
            String message = "";
            if (e instanceof TimeoutException) {
                message = "連線逾時，請確認您的網路狀態再重新嘗試";
            }
            else if (e instanceof ConnectException) {
                message = "連線失敗，請確認您的網路狀態再重新嘗試";
            }
            else {
                this.showMessageDialog("平台登入", "平台登入錯誤");
                return;
            }
            this.showMessageDialog("平台登入", message);
        }
    }

    /**
     * Builds and sends the login form. The sign is the lowercase hex MD5 of accountId, the
     * URL-encoded password, the timestamp, gameId, a fixed string and the original loginType, in
     * that order. The response goes to handleLoginResponse with that same loginType.
     */
    public final void sendLoginRequest(final String accountId, int loginType, final String password, final String email) {
        // the request body reports type 7 as 3; the signature and the response handler keep the original type
        int requestType = loginType;
        if (loginType == 7 && this.preferences.getString("AccID_7", "") != null) {
            requestType = 3;
        }
        // Unix time in seconds, sent as timecall and also used in the sign.
        final long timestamp = System.currentTimeMillis() / 1000L;
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;

        String deviceModel;
        // Avoids repeating the maker's name. Manufacturer "acme" with model "acme X1" gives "Acme
        // X1", and with model "X1" it gives "Acme X1" too.
        if (model.startsWith(manufacturer)) {
            deviceModel = this.capitalize(model);
        }
        else {
            deviceModel = this.capitalize(manufacturer) + " " + model;
        }
        final String encodedModel = URLEncoder.encode(deviceModel);
        final String encodedPhoneId = URLEncoder.encode("");
        final String release = Build.VERSION.RELEASE;
        // The URL-encoded form is both hashed into the sign and sent as Pwd, so the server has to
        // check the sign against the encoded password.
        final String encodedPassword = URLEncoder.encode(password);
        String hex;
        try {
            // MD5 gives 16 bytes, and each byte formats as two hex digits, so the sign is 32
            // lowercase characters; if hashing throws, the sign is sent empty.
            final MessageDigest instance = MessageDigest.getInstance("md5");
            instance.update((accountId + encodedPassword + timestamp + this.gameId + "SIGN_SECRET_PLACEHOLDER" + loginType).getBytes());
            final byte[] digest = instance.digest();
            final StringBuilder builder = new StringBuilder();
            for (final byte value : digest) {
                builder.append(String.format("%02X", value));
            }
            hex = builder.toString().toLowerCase();
        }
        catch (final Exception e) {
            hex = "";
        }

        // The endpoint is chosen on every call from useTestServer, which the constructor fixed.
        if (this.useTestServer) {
            this.authUrl = "https://mmm-ts.auth-host.example/auth_login/auth_game/";
        }
        else {
            this.authUrl = "https://mmm.auth-host.example/auth_login/auth_game/";
        }

        String appsFlyerUID  =AppsFlyerLib.getInstance().getAppsFlyerUID(this);
        SharedPreferences sharedPreferences = getSharedPreferences("Preference", MODE_PRIVATE);
        // Attribution values stored elsewhere under "mediasource" and "campaign" fall back to the
        // literal defaults when absent.
        String AppsflyerMediaSource = sharedPreferences.getString("mediasource","null_source");
        String AppsflyerCampaign = sharedPreferences.getString("campaign","null_campaign");


        Ion.with(this)
                .load("POST", this.authUrl)
                .setTimeout(15000)
                .setBodyParameter("LoginType", String.valueOf(requestType))
                .setBodyParameter("AccID", accountId)
                .setBodyParameter("SdkNo", this.sdkNo)
                .setBodyParameter("ApkNo", this.apkNo)
                .setBodyParameter("Pwd", encodedPassword)
                .setBodyParameter("GameID", this.gameId)
                .setBodyParameter("timecall", String.valueOf(timestamp))
                .setBodyParameter("Email", email)
                .setBodyParameter("sign", hex)
                .setBodyParameter("PhoneID", encodedPhoneId)
                .setBodyParameter("PhoneModel", encodedModel)
                .setBodyParameter("OsVersion", release)
                .setBodyParameter("Platform", "1")
                .setBodyParameter("AppsflyerId", appsFlyerUID)
                .setBodyParameter("AppsflyerMediaSource", AppsflyerMediaSource)
                .setBodyParameter("AppsflyerCampaign", AppsflyerCampaign)
                .asString()
                .setCallback((e, result) -> handleLoginResponse(loginType, e, result));
    }

    /**
     * Upper-cases only the first character: "acme" becomes "Acme", "Acme" is returned unchanged,
     * and null or empty input gives "".
     */
    public final String capitalize(final String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        final char first = text.charAt(0);
        if (Character.isUpperCase(first)) {
            return text;
        }
        return Character.toUpperCase(first) + text.substring(1);
    }

    @Override
    public void onConfirm() {
        dialog.dismiss();
    }

    /**
     * All five buttons must have been bound by the login layout in onCreate before this is called.
     */
    public final void enableLoginButtons() {
        this.facebookLoginButton.setEnabled(true);
        this.sdkLoginButton.setEnabled(true);
        this.recoverButton.setEnabled(true);
        this.phoneLoginButton.setEnabled(true);
        this.googleLoginButton.setEnabled(true);
    }

    public final void disableLoginButtons() {
        this.facebookLoginButton.setEnabled(false);
        this.sdkLoginButton.setEnabled(false);
        this.recoverButton.setEnabled(false);
        this.phoneLoginButton.setEnabled(false);
        this.googleLoginButton.setEnabled(false);
    }

    /**
     * Swaps in the account layout. Its login button checks the password length and sends a type 6
     * request.
     */
    public final void showAccountLogin() {
        final int accountLayout = this.getResources().getIdentifier("accountlogin", "layout", this.getPackageName());
        final int accountInputId = this.getResources().getIdentifier("typeAccount", "id", this.getPackageName());
        final int passwordInputId = this.getResources().getIdentifier("typePwd", "id", this.getPackageName());
        final int findAccountButton = this.getResources().getIdentifier("findaccountlogin", "id", this.getPackageName());
        this.setContentView(accountLayout);
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        this.setFinishOnTouchOutside(false);


        this.accountInput = this.findViewById(accountInputId);
        this.passwordInput = this.findViewById(passwordInputId);

        final Button accountLoginButton = this.findViewById(findAccountButton);
        accountLoginButton.setOnClickListener(this::onAccountLoginClick);
    }

    /**
     * Pins the font scale to 1.0 and sets scaledDensity to density, so the terms text ignores the
     * user's font size setting before the policy layout is inflated.
     */
    public final void showPolicyScreen() {
        final Configuration configuration = this.getResources().getConfiguration();
        configuration.fontScale = 1.0f;
        final DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        this.getBaseContext().getResources().updateConfiguration(configuration, metrics);
        this.setContentView(this.getResources().getIdentifier("policies", "layout", this.getPackageName()));
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        this.setFinishOnTouchOutside(false);


        final int agreeCheckBoxId = this.getResources().getIdentifier("agree", "id", this.getPackageName());
        final int login_button = this.getResources().getIdentifier("login", "id", this.getPackageName());
        final int scrollViewLeftId = this.getResources().getIdentifier("scrollViewLeft", "id", this.getPackageName());
        final int scrollViewRightId = this.getResources().getIdentifier("scrollViewRight", "id", this.getPackageName());
        final int contractTextId = this.getResources().getIdentifier("showcontract", "id", this.getPackageName());
        final int privacyTextId = this.getResources().getIdentifier("showprivacy", "id", this.getPackageName());
        final int button_user = this.getResources().getIdentifier("button_user", "id", this.getPackageName());
        final int button_privacy = this.getResources().getIdentifier("button_privacy", "id", this.getPackageName());
        userButton = this.findViewById(button_user);
        privacyButton = this.findViewById(button_privacy);
        privacyStringId = this.getResources().getIdentifier("privacy", "string", this.getPackageName());
        contractStringId = this.getResources().getIdentifier("contract1", "string", this.getPackageName());
        final String contract1 = getString(contractStringId);


        // Each dialog is built once per policy screen with its text loaded up front, and the
        // contract and privacy buttons only show them.
        contractDialog = new PolicyDialog(this, 1, contract1);
        contractDialog.setCanceledOnTouchOutside(false);
        privacyDialog = new PolicyDialog(this, 2, getString(privacyStringId));
        privacyDialog.setCanceledOnTouchOutside(false);

        this.agreeCheckBox = this.findViewById(agreeCheckBoxId);
        this.loginButton = this.findViewById(login_button);
        this.privacyStringId = this.getResources().getIdentifier("privacy", "string", this.getPackageName());
        this.contractText = this.findViewById(contractTextId);
        this.privacyText = this.findViewById(privacyTextId);
        this.scrollViewLeft = this.findViewById(scrollViewLeftId);
        this.scrollViewRight = this.findViewById(scrollViewRightId);
        this.contractText.setText(contract1);
        // This setText overload takes a string resource id and resolves it to the privacy text.
        this.privacyText.setText(privacyStringId);
        userButton.setOnClickListener(this::onContractClick);
        privacyButton.setOnClickListener(this::onPrivacyClick);
        this.agreeCheckBox.setOnCheckedChangeListener(this::onAgreeChanged);
        this.loginButton.setOnClickListener(this::onAgreeConfirmClick);
        // Scrolls both text panes back to the top when the screen is first shown.
        this.scrollViewLeft.scrollTo(0, 0);
        this.scrollViewRight.scrollTo(0, 0);
    }
}
