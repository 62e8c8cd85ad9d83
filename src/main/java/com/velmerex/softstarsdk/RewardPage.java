/*
 * Shows a reward-center screen. On create it reads the game and server ids from the intent extras,
 * posts a signed request for the event list, and fills a spinner; choosing an entry shows that
 * event's memo. The get-code button posts a second signed request for the chosen event's serial
 * number, handled by RewardSerialCallback, and the copy button puts the serial text on the
 * clipboard. Both requests use one signing scheme and read the account id, uid and token from
 * preference keys chosen by the stored login type. serIds, serNames and serMemos are parallel
 * lists indexed by spinner position and rebuilt on each event-list response.
 */
package com.velmerex.softstarsdk;

import app.floating.MessageDialog;
import app.floating.RewardSerialCallback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardPage extends Activity implements MessageDialog.Callback {
    public Spinner spinner;
    public ArrayAdapter<String> adapter;
    /**
     * Parallel lists filled by parseEventList: index i of each describes the same event and
     * matches spinner position i, so they must keep the same length and order.
     */
    public ArrayList<String> serIds;
    public ArrayList<String> serNames;
    public ArrayList<String> serMemos;

    public Button closeBtn;
    public Button getCodeBtn;
    public Button copyCodeBtn;

    public TextView contentText;
    public TextView serialNumberText;

    public MessageDialog dialog;
    /**
     * Replaced by each request; parseEventList dismisses the one shown by loadEvents.
     */
    public ProgressDialog progressDialog;
    public int layoutId;
    public int spinnerItemId;
    public String url;
    public String gameId;
    public String serverId;
    /**
     * After parseEventList these hold the last event in the response, not the spinner's current
     * choice.
     */
    public String selectedSerId;
    public String selectedSerName;
    public String selectedSerMemo;

    /**
     * Read once when the activity is constructed; it picks the test or live host for both
     * endpoints.
     */
    public boolean useTestServer = AnalyticsApplication.isTestServer();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Layout and views are looked up by name at runtime, so these names must exist in the
        // app's package; getIdentifier returns 0 for an absent name.
        layoutId = getResources().getIdentifier(
                "reward", "layout", getPackageName());
        setContentView(layoutId);

        // Touches outside the window do not close the activity, so it closes only through the
        // close button or back.
        this.setFinishOnTouchOutside(false);

        // Precondition: the starting intent carries extras with GAME_ID and server_id; getExtras
        // returns null when there are none.
        Bundle params = this.getIntent().getExtras();

        this.gameId = params.getString("GAME_ID");
        this.serverId = params.getString("server_id");

        int spinnerId = getResources().getIdentifier(
                "rewardspinner", "id", getPackageName());
        int closeBtnId = getResources().getIdentifier(
                "close", "id", getPackageName());
        int getCodeBtnId = getResources().getIdentifier(
                "btnGetcode", "id", getPackageName());
        int copyCodeBtnId = getResources().getIdentifier(
                "btnCopycode", "id", getPackageName());
        int contentTextId = getResources().getIdentifier(
                "Content", "id", getPackageName());
        int serialNumberTextId = getResources().getIdentifier(
                "serialNumber", "id", getPackageName());

        this.spinnerItemId = getResources().getIdentifier("spinner", "layout", getPackageName());

        this.spinner = findViewById(spinnerId);
        this.closeBtn = findViewById(closeBtnId);
        this.getCodeBtn = findViewById(getCodeBtnId);
        this.copyCodeBtn = findViewById(copyCodeBtnId);

        this.contentText = findViewById(contentTextId);
        this.serialNumberText = findViewById(serialNumberTextId);

        // The close button may be absent from the layout, but the get-code and copy buttons are
        // used without a null check and must exist.
        if (this.closeBtn != null) {
            this.closeBtn.setOnClickListener((view) -> {
                this.onCloseClick(view);
            });
        }
        this.getCodeBtn.setOnClickListener((view) -> {
            this.onGetCodeClick(view);
        });
        this.copyCodeBtn.setOnClickListener((view) -> {
            this.onCopyCodeClick(view);
        });
        // Starts the event-list request at once; the spinner stays empty until parseEventList
        // runs.
        loadEvents(this.gameId);
    }

    @Override
    public void onBackPressed() {
        // Back and the close button both return RESULT_OK, so the caller cannot tell them apart by
        // result code.
        this.setResult(RESULT_OK);
        this.finish();
    }

    @Override
    public void onConfirm()
    {
        // Only dismisses the message; unlike Subscription, this page stays open.
        this.dialog.dismiss();
    }
    private void onCloseClick(View view)
    {
        this.setResult(RESULT_OK);
        this.finish();
    }

    private void onGetCodeClick(View view)
    {
        // No event was loaded (the list failed, was refused or is empty): there is nothing to ask for.
        if (spinner.getSelectedItemPosition() < 0)
            return;
        // This dialog is not dismissed in this method; the response and this activity go to
        // RewardSerialCallback.
        progressDialog = ProgressDialog.show(this, "取得序號中", "請稍候");
        String uid = this.getUid();
        String accId = this.getAccountId();
        String token = this.getToken();

        String SerId = this.serIds.get(spinner.getSelectedItemPosition());
        // Whole seconds since the epoch: 12345678 ms gives 12345. The same value is signed and
        // sent as timecall.
        long timecall = System.currentTimeMillis() / 1000;
        // The one-argument encode uses the default charset, and this encoded form is both signed
        // and posted as AccID, so the two stay consistent.
        String accIdEncode = URLEncoder.encode(accId);

        // Request signature: md5 over encoded account, uid, key, time and token
        String keyString = accIdEncode + uid + "SIGN_KEY_PLACEHOLDER" + String.valueOf(timecall) + token;
        String signString = RewardPage.md5(keyString);
        url = useTestServer ? "https://test-api.example/auth_sdk/GetSerNum/" : "https://api.example/auth_sdk/GetSerNum/";
        Ion.with(this).load("POST", url)
                .setBodyParameter("AccID", accIdEncode)
                .setBodyParameter("Uid", uid)
                .setBodyParameter("Token", token)
                .setBodyParameter("ServerID", serverId)
                .setBodyParameter("timecall", String.valueOf(timecall))
                .setBodyParameter("GameID", gameId)
                .setBodyParameter("SerID", SerId)
                .setBodyParameter("sign", signString)
                .asString()
                .setCallback(new RewardSerialCallback(this));
    }

    private void onCopyCodeClick(View view)
    {
        // This is whatever the serial view shows at the moment; if no serial has been set, an
        // empty string is copied.
        String serialNumber = this.serialNumberText.getText().toString();
        if (serialNumber != null) {
            // The clip label only describes the clip; the serial is the copied text.
            String sample = "label";
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(sample, serialNumber);
            clipboard.setPrimaryClip(clip);
        }
    }
    public final void loadEvents(String gameId)
    {
        // Uses the same signing scheme as onGetCodeClick but sends no ServerID or SerID; the Ion
        // callback passes the error and body to parseEventList.
        progressDialog = ProgressDialog.show(this, "讀取活動清單中", "請稍候");
        String uid = this.getUid();
        String accId = this.getAccountId();
        String token = this.getToken();
        long timecall = System.currentTimeMillis() / 1000;
        String accIdEncode = URLEncoder.encode(accId);

        String keyString = accIdEncode + uid + "SIGN_KEY_PLACEHOLDER" + String.valueOf(timecall) + token;
        String signString = RewardPage.md5(keyString);
        url = useTestServer ? "https://test-api.example/auth_sdk/SerEvent/" : "https://api.example/auth_sdk/SerEvent/";
        Ion.with(this).load("POST", url)
                .setBodyParameter("AccID", accIdEncode)
                .setBodyParameter("Uid", uid)
                .setBodyParameter("Token", token)
                .setBodyParameter("timecall", String.valueOf(timecall))
                .setBodyParameter("GameID", gameId)
                .setBodyParameter("sign", signString)
                .asString()
                .setCallback((e, result) -> {parseEventList(e, result);});
    }

    private void parseEventList(Exception e, String result)
    {
        // Dismisses the loadEvents dialog first, so it closes on success, refusal and parse error
        // alike.
        progressDialog.dismiss();
        try {
            JSONObject object = new JSONObject(result);
            // desc is read as a string before the auth check and shown as the message when auth is
            // not 1.
            String auth = object.getString("auth");
            String desc = object.getString("desc");
            // The lists are replaced before the auth check, so a refused response leaves them
            // empty and the spinner without an adapter.
            this.serNames = new ArrayList<String>();
            this.serMemos = new ArrayList<String>();
            this.serIds = new ArrayList<String>();
            // auth is parsed as an integer; a non-numeric value throws and lands in the catch.
            if (Integer.valueOf(auth) == 1) {
                JSONArray descArray = object.getJSONArray("desc");
                JSONObject descObject = null;
                for (int i = 0; i < descArray.length(); i++) {
                    descObject = descArray.getJSONObject(i);
                    this.selectedSerId = descObject.getString("SerID");
                    this.selectedSerName = descObject.getString("SerName");
                    this.selectedSerMemo = descObject.getString("SerMemo");
                    this.serIds.add(this.selectedSerId);
                    this.serNames.add(this.selectedSerName);
                    this.serMemos.add(this.selectedSerMemo);
                }

                // spinnerItemId serves as both the closed and the drop-down item layout; this
                // ArrayAdapter constructor needs that layout to be a TextView.
                this.adapter = new ArrayAdapter<>(this, this.spinnerItemId, serNames);
                this.adapter.setDropDownViewResource(this.spinnerItemId);
                this.spinner.setAdapter(this.adapter);
                // The first event is preselected; its memo appears once the listener reports that
                // selection.
                this.spinner.setSelection(0);
                this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        ((TextView) adapterView.getChildAt(0)).setTextColor(Color.parseColor("#3c8cac"));
                        spinner.setSelection(position);
                        // position indexes serMemos directly, relying on the parallel lists built
                        // above.
                        contentText.setText(serMemos.get(position));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
            else {
                this.showDialog("領獎中心", desc);
            }

        }
        catch (Exception err) {
            // Any parsing failure, such as malformed JSON, an absent key or a desc that is not an
            // array when auth is 1, shows this generic error instead of the server's message.
            this.showDialog("領獎中心", "錯誤:讀取活動出現錯誤");
        }
    }

    /**
     * Returns the MD5 of s as 32 lowercase hex characters, or an empty string if the digest cannot
     * be created.
     */
    public final static String md5(final String s) {
        final String MD5 = "md5";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance(MD5);
            // getBytes uses the platform default charset, UTF-8 on Android, so non-ASCII input is
            // hashed as UTF-8 bytes.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02X", messageDigest[i]));
            return hexString.toString().toLowerCase();

        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Chooses the key by LoginType: 0 uses AccID_0, 4 AccID, 7 AccID_7 and 10 AccID_10; any other
     * type keeps the AccID_0 default. An unset key yields an empty string.
     */
    public final String getAccountId()
    {
        SharedPreferences settings = this.getSharedPreferences("Preference", MODE_PRIVATE);
        int loginType = settings.getInt("LoginType", 0);
        String keyName = "AccID_0";
        String result = "";
        switch (loginType)
        {
            case 0:
                keyName = "AccID_0";
                break;
            case 4:
                keyName = "AccID";
                break;
            case 7:
                keyName = "AccID_7";
                break;
            case 10:
                keyName = "AccID_10";
                break;
            default:
                break;
        }
        return settings.getString(keyName, result);
    }

    /**
     * Uses the same LoginType-to-key choice as getAccountId, with the Uid prefix; an unset key
     * gives an empty string.
     */
    public final String getUid()
    {
        SharedPreferences settings = this.getSharedPreferences("Preference", MODE_PRIVATE);
        int loginType = settings.getInt("LoginType", 0);
        String keyName = "Uid_0";
        String result = "";
        switch (loginType)
        {
            case 0:
                keyName = "Uid_0";
                break;
            case 4:
                keyName = "Uid";
                break;
            case 7:
                keyName = "Uid_7";
                break;
            case 10:
                keyName = "Uid_10";
                break;
            default:
                break;
        }
        return settings.getString(keyName, result);
    }

    /**
     * Uses the same key choice with the Token prefix; an empty token is still signed and sent.
     */
    public final String getToken()
    {
        SharedPreferences settings = this.getSharedPreferences("Preference", MODE_PRIVATE);
        int loginType = settings.getInt("LoginType", 0);
        String keyName = "Token_0";
        String result = "";
        switch (loginType)
        {
            case 0:
                keyName = "Token_0";
                break;
            case 4:
                keyName = "Token";
                break;
            case 7:
                keyName = "Token_7";
                break;
            case 10:
                keyName = "Token_10";
                break;
            default:
                break;
        }
        return settings.getString(keyName, result);
    }

    /**
     * Each call replaces dialog, so onConfirm dismisses only the most recent one.
     */
    public final void showDialog(String title, String message)
    {
        this.dialog = new MessageDialog(this, title, message);
        this.dialog.callback = this;
        this.dialog.show();
    }
 }
