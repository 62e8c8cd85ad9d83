/*
 * Builds the account screen from resources looked up by name in the host package and shows the
 * saved account id of the current login type. It wires four buttons: log out through a
 * confirmation dialog, phone binding in PhoneLogin, account deletion in DeleteAccount, and close.
 * The bind and delete buttons finish this screen after starting the next one.
 */
package com.velmerex.softstarsdk;

import app.floating.LogoutDialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Account screen: shows the signed-in account and offers log out, phone binding, account
 * deletion and close.
 */
public class AccountManager extends Activity implements LogoutDialog.LogoutListener {
    public static final String logoutAction = softstarCoreKit.sdkLogoutAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // getIdentifier returns 0 for a missing name, so the layout and every id used below must
        // exist in the host app under these exact names.
        setContentView(getResources().getIdentifier("accountmanager", "layout", getPackageName()));
        setFinishOnTouchOutside(false);
        SharedPreferences preferences = getSharedPreferences("Preference", MODE_PRIVATE);
        int loginType = preferences.getInt("LoginType", 0);
        // Each login type keeps its own keys: 4 reads Uid, 7 reads Uid_7 and 10 reads Uid_10. Any
        // other value, including the default 0, reads Uid_0, and a missing key shows an empty id.
        String uidKey = loginType == 4 ? "Uid" : loginType == 7 ? "Uid_7" : loginType == 10 ? "Uid_10" : "Uid_0";
        ((TextView) findViewById(getResources().getIdentifier("accUid", "id", getPackageName()))).setText(preferences.getString(uidKey, ""));
        findViewById(getResources().getIdentifier("accLogout", "id", getPackageName())).setOnClickListener(v -> {
            LogoutDialog dialog = new LogoutDialog(this, "帳號登出", "確定要登出目前的帳號嗎？");
            dialog.dialogListener = this;
            dialog.show();
        });
        findViewById(getResources().getIdentifier("accBindPhone", "id", getPackageName())).setOnClickListener(v -> {
            Intent intent = new Intent(this, PhoneLogin.class);
            intent.putExtra("GameID", preferences.getString("GameID", ""));
            intent.putExtra("Bind", true);
            startActivity(intent);
            // This screen is closed once PhoneLogin has been started, and the delete button below
            // does the same.
            finish();
        });
        findViewById(getResources().getIdentifier("accDelete", "id", getPackageName())).setOnClickListener(v -> {
            startActivity(new Intent(this, DeleteAccount.class));
            finish();
        });
        findViewById(getResources().getIdentifier("accClose", "id", getPackageName())).setOnClickListener(v -> finish());
    }
}
