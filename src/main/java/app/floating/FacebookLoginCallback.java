/*
 * Handles the result of a Facebook login for the sdk_login screen it holds. On success it asks the
 * Graph API, asynchronously, for the user's id, name and email. When that answer arrives it stores
 * the id and email in the "Preference" shared preferences and passes them to
 * sdk_login.sendLoginRequest. On a Graph error, a cancel or a login error it re-enables the login
 * buttons; the two error paths also show a message dialog.
 */
package app.floating;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.velmerex.softstarsdk.sdk_login;

import org.json.JSONObject;

public class FacebookLoginCallback implements FacebookCallback<LoginResult> {

    public final sdk_login login;

    public FacebookLoginCallback(sdk_login login) {
        this.login = login;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        GraphRequest request =
                GraphRequest.newMeRequest(loginResult.getAccessToken(), this::onMeResponse);
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * The response's error decides the branch. optString returns "" for a missing field, so an
     * account that gives no email is still stored and sent on with an empty email.
     */
    private void onMeResponse(final JSONObject object, GraphResponse response) {
        FacebookRequestError facebookRequestError = response.getError();
        if (facebookRequestError == null) {
            String email = object.optString("email");
            String facebookUid = object.optString("id");

            SharedPreferences sharedPreferences = login.getSharedPreferences("Preference", Context.MODE_PRIVATE);

            // These are two separate editors, each applied asynchronously, so the id and the email
            // are written as two independent commits.
            sharedPreferences.edit().putString("FBID", facebookUid).apply();
            sharedPreferences.edit().putString("FBEmail", email).apply();

            login.sendLoginRequest(facebookUid, 4, "", email);
        } else {
            login.enableLoginButtons();
            login.showMessageDialog("Facebook登入", "錯誤:" + facebookRequestError.getErrorMessage());
        }
    }

    @Override
    public void onCancel() {
        login.enableLoginButtons();
        // Logs out so that the next attempt begins without the session left by the cancelled
        // login.
        LoginManager.getInstance().logOut();
    }

    @Override
    public void onError(FacebookException e) {
        login.enableLoginButtons();
        // Logging out is only attempted when a current access token exists.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
        String errorMessage = "錯誤:" + e.getMessage();
        // getMessage can be null, so it is checked before contains. An "Invalid key hash" failure
        // gets its own fixed text instead of the raw message.
        if (e.getMessage() != null && e.getMessage().contains("Invalid key hash")) {
            login.showMessageDialog("Facebook登入", "錯誤: key hash 錯誤");
        } else {
            login.showMessageDialog("Facebook登入", errorMessage);
        }
    }
}
