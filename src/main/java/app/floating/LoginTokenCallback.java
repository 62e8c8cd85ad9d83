package app.floating;

import com.koushikdutta.async.future.FutureCallback;
import com.velmerex.softstarsdk.sdk_login;

/**
 * Callback whose string result is cast and then dropped.
 */
public class LoginTokenCallback implements FutureCallback {

    public LoginTokenCallback(sdk_login sdkLogin) {
    }

    @Override
    public void onCompleted(Exception exception, Object object) {
        // Throws ClassCastException if the result is not a String.
        String result = (String) object;
    }
}
