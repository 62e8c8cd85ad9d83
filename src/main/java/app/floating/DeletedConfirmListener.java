package app.floating;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.velmerex.softstarsdk.DeleteAccount;

/**
 * Confirm button of a finished account deletion: signs the deleted account out everywhere and
 * tells the game it is logged out.
 */
public class DeletedConfirmListener implements View.OnClickListener {
    public final DeleteAccount activity;
    public final GoogleSignInAccount account;

    public DeletedConfirmListener(DeleteAccount activity, GoogleSignInAccount account) {
        this.activity = activity;
        this.account = account;
    }

    @Override
    public void onClick(View view) {
        if (account != null) {
            // Google is signed out only when a Google account was passed in.
            activity.signInClient.signOut();
        }
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
        SharedPreferences preferences = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int loginType = preferences.getInt("LoginType", 0);
        // Same LoginType-to-suffix mapping as the other screens: 4 has no suffix, 7 is "_7", 10 is
        // "_10", any other value is "_0". All of them must stay in step.
        String suffix = loginType == 4 ? "" : loginType == 7 ? "_7" : loginType == 10 ? "_10" : "_0";
        // The deleted account's saved sign-in is dropped too, so the next login does not try it.
        preferences.edit().putBoolean("SDK_LOGIN", false).remove("Uid" + suffix).remove("Guid" + suffix)
                .remove("AccID" + suffix).remove("Token" + suffix).remove("RecoveryID" + suffix).apply();
        Intent intent = new Intent(DeleteAccount.logoutAction);
        intent.putExtra("LogOut", "Success");
        // The package restriction keeps the logout broadcast inside this app.
        intent.setPackage(activity.getPackageName());
        activity.sendBroadcast(intent);
        // Finishes only after the broadcast has been sent.
        activity.finish();
    }
}
