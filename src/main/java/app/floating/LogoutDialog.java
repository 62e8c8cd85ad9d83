/*
 * Shows a logout confirmation with a confirm button and a cancel button. Confirming signs out of
 * Facebook when a token exists, clears the stored SDK_LOGIN flag, broadcasts the logout and closes
 * the host activity. Cancelling only closes the dialog. The class builds on MessageDialog, whose
 * onCreate runs first and already applies the no-title window and the black background.
 */
package app.floating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.velmerex.softstarsdk.AccountManager;

public class LogoutDialog extends MessageDialog {
    public LogoutListener dialogListener;
    public Button cancelButton;
    /**
     * These resource ids are looked up by name in onCreate; the parent's okButtonId is also set
     * from the same name there.
     */
    public int negativeCancelId, negativeOkId;

    public LogoutDialog(Activity a, String title, String msg) {
        super(a, title, msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent call has already inflated showalert and wired okButton, so the lookups below
        // repeat that work and then replace the plain message text with HTML.
        super.onCreate(savedInstanceState);
        int layout = activity.getResources().getIdentifier
                ("showalert", "layout", activity.getPackageName());

        int texttitle = activity.getResources().getIdentifier
                ("texttitle", "id", activity.getPackageName());
        int textmessage = activity.getResources().getIdentifier
                ("textmessage", "id", activity.getPackageName());
        negativeOkId = activity.getResources().getIdentifier
                ("negativeok", "id", activity.getPackageName());

        setContentView(layout);

        TextView tv_title = findViewById(texttitle);
        tv_title.setText(title);

        TextView msg = findViewById(textmessage);
        // Html.fromHtml parses the message itself as HTML as well, so any markup or angle brackets
        // in it are interpreted rather than shown.
        msg.setText(Html.fromHtml("<font color='" + "#FF7F27" + "'>" + message + "</font>"));

        okButton = findViewById(negativeOkId);
        okButton.setOnClickListener(this);

        negativeCancelId = activity.getResources().getIdentifier
                ("negativecancel", "id", activity.getPackageName());
        // 取消按鈕保持一直顯示
        int notext = activity.getResources().getIdentifier
                ("nonetext", "id", activity.getPackageName());
        cancelButton = findViewById(negativeCancelId);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(this);
        TextView noneText = findViewById(notext);
        noneText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Neither button does anything until dialogListener is set, and the listener must be an
        // AccountManager or the cast below throws ClassCastException.
        if (dialogListener != null) {
            if (v == okButton) {
                // 登出Facebook
                AccountManager accountManager = (AccountManager) dialogListener;
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
                // 清空登入狀態
                SharedPreferences settings = accountManager.getSharedPreferences("Preference", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("SDK_LOGIN", false);
                // apply writes asynchronously: the in-memory preferences change at once, but the
                // flag may not be on disk yet when the broadcast goes out.
                editor.apply();
                // 回傳登出成功
                Intent LogoutResult = new Intent();
                LogoutResult.putExtra("LogOut", "Success");
                LogoutResult.setAction(AccountManager.logoutAction);
                accountManager.sendBroadcast(LogoutResult);
                // The same intent is also returned as the activity result, with RESULT_CANCELED as
                // the code, and this happens before the host activity finishes.
                accountManager.setResult(Activity.RESULT_CANCELED, LogoutResult);
                dismiss();
                activity.finish();
            } else if (v == cancelButton) {
                dismiss();
            }
        }
    }

    /**
     * Has no methods; onClick depends on its implementer also being an AccountManager.
     */
    public interface LogoutListener {
    }
}
