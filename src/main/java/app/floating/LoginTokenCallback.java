/*
 * Future callback that ignores its sdk_login constructor argument and drops both the exception and
 * the result passed to onCompleted.
 */
package app.floating;

import com.koushikdutta.async.future.FutureCallback;
import com.velmerex.softstarsdk.sdk_login;

/**
 * Callback that drops its result.
 */
public class LoginTokenCallback implements FutureCallback {

    public LoginTokenCallback(sdk_login sdkLogin) {
    }

    @Override
    public void onCompleted(Exception exception, Object object) {
    }
}
