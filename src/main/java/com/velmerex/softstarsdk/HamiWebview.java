/*
 * Opens a full-screen web page for an external reward, built from the game id and server id in the
 * launching intent plus the player's id and character name in the "Preference" shared preferences.
 * onCreate builds the URL, configures the WebView and hands navigation to a ResultPageClient; the
 * cancel button ends the activity with RESULT_OK.
 */
package com.velmerex.softstarsdk;

import app.floating.ResultPageClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import java.net.URLEncoder;

public class HamiWebview extends Activity {
    public SharedPreferences preferences;
    public WebView webView;

    public String gameId;
    public String serverId;
    public String guid;
    public String chaName;
    public int layoutId;
    public int webViewId;
    public int cancelButtonId;
    public Button cancelButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        layoutId = this.getResources().getIdentifier("hami", "layout", this.getPackageName());
        this.setContentView(layoutId);
        Bundle extras = this.getIntent().getExtras();
        // The launching intent must carry extras, or getExtras returns null and this read fails;
        // missing keys give null ids in the URL.
        gameId = extras.getString("GAME_ID");
        serverId = extras.getString("server_id");
        preferences = this.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        // Login types 0, 3 and 6 share the "_0" key, 4 uses the key without a suffix, 7 and 10 use
        // their own, and any other type sends an empty Guid.
        int loginType = preferences.getInt("LoginType", 0);
        if (loginType == 4) {
            guid = preferences.getString("Guid", "");
        } else if(loginType ==0 || loginType ==3 || loginType ==6)
        {
            guid = preferences.getString("Guid_0", "");
        } else if (loginType == 7) {
            guid = preferences.getString("Guid_7", "");
        } else if (loginType == 10) {
            guid = preferences.getString("Guid_10", "");
        } else {
            guid = "";
        }
        // Reads the same preference file again; the character name defaults to "" when unset.
        preferences = this.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        chaName = preferences.getString("chaname","");
        webViewId = getResources().getIdentifier("mWebview","id",getPackageName());
        cancelButtonId = getResources().getIdentifier("btnCancel","id",getPackageName());
        webView = findViewById(webViewId);
        cancelButton = findViewById(cancelButtonId);
        // true also clears cached files on disk, so each visit loads the page fresh.
        webView.clearCache(true);
        webView.getSettings().setLoadWithOverviewMode(true);//完整顯示web
        // Together with overview mode, the wide viewport scales the page to fit the screen width.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // The character name is URL-encoded; the ids are added as they are, so they must be URL-safe.
        webView.loadUrl("https://mmm-dev.sdk-host.example/ExternalReward/Hami/index/" + gameId +"?Guid="+guid+"&ServerID="+serverId+"&ChaID="+URLEncoder.encode(chaName));
        // Set after loadUrl, but the first page load still goes through this client because
        // loading completes asynchronously.
        webView.setWebViewClient(new ResultPageClient(this));
        cancelButton.setOnClickListener(view -> onCancelClicked(view));
    }

    private void onCancelClicked(View view) {
        // Cancel reports RESULT_OK, the same code as a normal close, so the caller cannot tell
        // them apart from the code alone.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes the result to Activity; this screen acts on no result itself.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
