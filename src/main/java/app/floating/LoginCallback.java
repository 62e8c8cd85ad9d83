package app.floating;

import android.os.Handler;

import com.koushikdutta.async.future.FutureCallback;
import com.velmerex.softstarsdk.PhoneLogin;

import org.json.JSONObject;

/**
 * Handles the reply to a verification-code request and starts a 120-second resend countdown on
 * success.
 */
public class LoginCallback implements FutureCallback {
    public final PhoneLogin phoneLogin;

    public LoginCallback(PhoneLogin phoneLogin) {
        this.phoneLogin = phoneLogin;
    }

    @Override
    public void onCompleted(Exception e, Object result) {
        String jsonString = (String) result;
        // 將String轉換為JSONObject
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            // 從JSONObject中取出auth與desc
            String auth = jsonObject.getString("auth");
            String desc = jsonObject.getString("desc");
            // A failed request, or a reply without a numeric auth, shows an error instead.
            if(Integer.valueOf(auth) == 1) {
                // 計時重送
                phoneLogin.countdownSeconds = 120;
                // A new Handler is bound to the calling thread's looper, so this callback must run
                // on a looper thread.
                phoneLogin.handler = new Handler();
                phoneLogin.pendingRunnable = new CountdownTask(this);
                phoneLogin.handler.post(phoneLogin.pendingRunnable);
                // 顯示結果訊息
                phoneLogin.showVerifyDialog("手機登入", desc);
            }else{
                // 顯示結果訊息
                phoneLogin.showVerifyDialog("手機登入", desc);
            }
        } catch (Exception ex) {
            phoneLogin.showVerifyDialog("手機登入", "錯誤:驗證碼發送錯誤");
        }
    }
}
