package com.velmerex.softstarsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Shown after a new account is made: the player notes the account (Uid) and the recovery
 * password (RecoveryID); confirming reports the login to the game.
 */
public class InstantLogin extends Activity {
    /**
     * Kept from the intent so confirm() can pass them on in the login broadcast.
     */
    public String guid;
    public String token;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getResources().getIdentifier("instantlogin", "layout", getPackageName()));
        setFinishOnTouchOutside(false);
        // Extras must hold Guid, Token, Uid and RecoveryID; a missing bundle throws here.
        Bundle extras = getIntent().getExtras();
        guid = extras.getString("Guid");
        token = extras.getString("Token");
        ((TextView) findViewById(getResources().getIdentifier("instantUid", "id", getPackageName()))).setText(extras.getString("Uid"));
        ((TextView) findViewById(getResources().getIdentifier("instantRecovery", "id", getPackageName()))).setText(extras.getString("RecoveryID"));
        findViewById(getResources().getIdentifier("instantConfirm", "id", getPackageName())).setOnClickListener(v -> confirm());
    }

    // Back confirms too, so the login is never left unreported.
    @Override
    public void onBackPressed() {
        confirm();
    }

    public final void confirm() {
        SharedPreferences preferences = getSharedPreferences("Preference", MODE_PRIVATE);
        int loginType = preferences.getInt("LoginType", 0);
        // Facebook and Google accounts see this screen only on their first login.
        if (loginType == 4) preferences.edit().putBoolean("firstRunFB", false).apply();
        if (loginType == 10) preferences.edit().putBoolean("firstRunGoogle", false).apply();
        // The package restriction keeps the login broadcast inside this app.
        Intent intent = new Intent(sdk_login.ACTION_LOGIN_SUCCESS);
        intent.putExtra("Guid", guid);
        intent.putExtra("Token", token);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        // Finishes after the broadcast, whether confirm came from the button or from Back.
        finish();
    }
}
