/*
 * Bridges a host game activity running a Unity player to the SDK's own screens, services and web
 * endpoints. The constructor splits the game id into gameId and payTag and saves them in the
 * "Preference" store. It also registers resultReceiver for every SDK result action and starts
 * AppsFlyer and Google sign-in. The sdk_* methods pass the current gameId, serverId and chaName as
 * extras, so setServerID and setChaname should run first or null is sent. Results come back as
 * broadcasts, and resultReceiver forwards each one to Unity and to the static listener installed
 * by the matching setOn* method.
 */
package com.velmerex.softstarsdk;

import app.floating.FloatButton;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class softstarCoreKit implements FloatButton.CloseListener {

	public Activity activity;
	public FloatButton easyTouchView = null;
	/**
	 * Filled by sdk_versioncheck from the installed package's versionCode and compared there with
	 * remoteVersion.
	 */
	public int localVersionCode;//當前版本號
	/**
	 * Latest version text from the server's "desc" field; while it is still null, openStore
	 * finishes the activity without opening the store.
	 */
	public String remoteVersion;//google上版本號
	/**
	 * Static, so every instance shares the value parsed by the most recent constructor call.
	 */
	public static String gameId;
	/**
	 * Static and only assigned when the gameid argument has an underscore part, so it keeps any
	 * earlier value otherwise.
	 */
	public static String payTag;
	/**
	 * Null until setServerID runs; it is sent as the server_id extra and as the ServerID request
	 * parameter.
	 */
	public String serverId;
	public String chaName;
	/**
	 * Reassigned by each network method just before its request, so it holds only the base address
	 * of the latest call.
	 */
	public String requestUrl ;//api

	public String linkUrl;

	/**
	 * Each action ends with AnalyticsApplication.actionSuffix, which keeps the names distinct per
	 * app; registerReceivers subscribes resultReceiver to these.
	 */
	public static final String fbLoginSuccessAction = "com.softstarSDK.FB_LOGIN_SUCCESS_" + AnalyticsApplication.actionSuffix;
	public static final String fbLoginCanceledAction = "com.softstarSDK.FB_LOGIN_CANCELED_" + AnalyticsApplication.actionSuffix;
	public static final String fbLoginErrorAction = "com.softstarSDK.FB_LOGIN_ERROR_" + AnalyticsApplication.actionSuffix;
	public static final String sdkLoginSuccessAction = "com.softstarSDK.SDK_LOGIN_SUCCESS_" + AnalyticsApplication.actionSuffix;
	public static final String getFbAppIdAction = "com.softstarSDK.GET_FBAPP_ID_" + AnalyticsApplication.actionSuffix;
	public static final String sdkLoginErrorAction = "com.softstarSDK.SDK_LOGIN_ERROR_" + AnalyticsApplication.actionSuffix;
	public static final String sdkPaymentResultAction = "com.softstarSDK.SDK_PAYMENT_RESULT_" + AnalyticsApplication.actionSuffix;
	public static final String sdkVersionCheckAction = "com.softstarSDK.SDK_VERSION_CHECK_" + AnalyticsApplication.actionSuffix;
	public static final String sdkLogoutAction = "com.softstarSDK.SDK_LOOUT_" + AnalyticsApplication.actionSuffix;
	public static final String sdkCheckPurchasedAction = "com.softstarSDK.SDK_CHECKPURCHASED_" + AnalyticsApplication.actionSuffix;
	public static final String sdkPaymentCurrencyAction = "com.softstarSDK.SDK_PAYMENTCURRENCY_" + AnalyticsApplication.actionSuffix;

	/**
	 * Static listeners shared by all instances; each setOn* setter replaces the previous one, and
	 * callers skip a listener that is null.
	 */
	public static OnBuyEvent buyEvent;
	public static OnLoginEvent loginEvent;
	public static OnCheckPurchaseEvent checkPurchaseEvent;
	public static OnPaymentCurrencyEvent paymentCurrencyEvent;
	public static OnGetServerListEvent serverListEvent;
	public static OnLogoutEvent logoutEvent;
	public static OnVersionEvent versionEvent;

	public interface OnBuyEvent {
		public void onCompleted(String result);
	}

	public interface OnLoginEvent {
		public void onSuccess(String guid, String token);

		public void onError(String error);
	}

	public interface OnCheckPurchaseEvent {
		public void onCompleted(String result);
	}

	public interface OnPaymentCurrencyEvent {
		public void onCompleted(String result);
	}

	public interface OnGetServerListEvent {
		public void onCompleted(String result);
	}

	public interface OnLogoutEvent {
		public void onCompleted(String result);
	}

	public interface OnVersionEvent {
		public void onCompleted(String result);
	}

	/**
	 * Read once when the class loads; when true, every network method uses the -ts host instead of
	 * the live host.
	 */
	public static boolean testMode = AnalyticsApplication.testMode; //true:測試網址,false:正式網址

	/**
	 * Sends each result twice: first as a "Tag/value" string to the Unity object's SDKMessage
	 * method, then to the matching static listener. Without an extras bundle, Unity gets the text
	 * "null" and the listener gets null. For example, a login success with Guid g1 and Token t1
	 * sends "LoginEventSuccess/g1/t1". The Facebook and app-id actions match no branch here, so
	 * nothing is sent for them.
	 */
	public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (sdkPaymentResultAction.equals(intent.getAction())) {
				UnityPlayer.UnitySendMessage("VelmerexSDK",
						"SDKMessage",
						String.format("PaymentEventResult/%s", bundle != null ? bundle.getString("RESULT") : null));
				if (buyEvent != null) buyEvent.onCompleted(bundle != null ? bundle.getString("RESULT") : null);
			}
			if (sdkCheckPurchasedAction.equals(intent.getAction())) {
				UnityPlayer.UnitySendMessage("VelmerexSDK",
						"SDKMessage",
						String.format("CheckpurchasedEventResult/%s", bundle != null ? bundle.getString("RESULT") : null));
				if (checkPurchaseEvent != null) checkPurchaseEvent.onCompleted(bundle != null ? bundle.getString("RESULT") : null);
			}
			if (sdkLoginSuccessAction.equals(intent.getAction())) {
				UnityPlayer.UnitySendMessage("VelmerexSDK",
						"SDKMessage",
						String.format("LoginEventSuccess/%s/%s", bundle != null ? bundle.getString("Guid") : null, bundle != null ? bundle.getString("Token") : null));
				if (loginEvent != null) loginEvent.onSuccess(bundle != null ? bundle.getString("Guid") : null, bundle != null ? bundle.getString("Token") : null);
			}
			if (sdkLoginErrorAction.equals(intent.getAction())) {
				UnityPlayer.UnitySendMessage("VelmerexSDK",
						"SDKMessage",
						String.format("LoginEventError/%s", bundle != null ? bundle.getString("desc") : null));
				if (loginEvent != null) loginEvent.onError(bundle != null ? bundle.getString("desc") : null);
			}
			if (sdkLogoutAction.equals(intent.getAction())) {
				UnityPlayer.UnitySendMessage("VelmerexSDK",
						"SDKMessage",
						String.format("LogoutEventResult/%s", bundle != null ? bundle.getString("LogOut") : null));
				if (logoutEvent != null) logoutEvent.onCompleted(bundle != null ? bundle.getString("LogOut") : null);
			}
			if (sdkVersionCheckAction.equals(intent.getAction())) {
				UnityPlayer.UnitySendMessage("VelmerexSDK",
						"SDKMessage",
						String.format("SDKVersionCheckEventResult/%s", bundle != null ? bundle.getString("RESULT") : null));
				if (versionEvent != null) versionEvent.onCompleted(bundle != null ? bundle.getString("RESULT") : null);
			}
			if (sdkPaymentCurrencyAction.equals(intent.getAction())) {
				// Unity receives this result under the tag PaymentCurrencyEventError whatever the
				// RESULT value is.
				UnityPlayer.UnitySendMessage("VelmerexSDK",
						"SDKMessage",
						String.format("PaymentCurrencyEventError/%s", bundle != null ? bundle.getString("RESULT") : null));
				if (paymentCurrencyEvent != null) paymentCurrencyEvent.onCompleted(bundle != null ? bundle.getString("RESULT") : null);
			}
		}
	};
	public SharedPreferences preferences;

	public softstarCoreKit(Activity activity,String gameid) {
		super();
		this.activity = activity;
		// Splits on underscores: "123_ab" gives gameId "123" and payTag "ab", while a plain "123"
		// leaves payTag unchanged.
		String[] array = gameid.split("_");
		gameId = array[0];
		preferences = this.activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
		preferences.edit().putString("GameID", softstarCoreKit.gameId).apply();
		// Resets the hasMessage flag to false each time an instance is built.
		preferences.edit().putBoolean("hasMessage", false).apply();
		if(array.length>1)
		{
			payTag = array[1];
			preferences.edit().putString("PayTag",payTag).apply();
		}
		// Called for its side effect of writing the SDK version text to preferences.
		sdk_version();
		// Registration happens here, so the owner must call unregisterReceiver before the activity
		// is destroyed.
		registerReceivers();

		
		//初始化appsflyer
		AppsFlyerLib.getInstance().start(this.activity.getApplication());
		// Turns off IMEI and Android ID collection right after the tracker starts.
		AppsFlyerLib.getInstance().setCollectIMEI(false);
		AppsFlyerLib.getInstance().setCollectAndroidID(false);
		
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.build();
		// The sign-in client returned here is not stored.
		GoogleSignIn.getClient(this.activity, gso);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Notification permission must be requested at run time on Android 13 and later;
			// request code 1 is used.
			activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
		}
	}

	/**
	 * Required by FloatButton.CloseListener; closeEasyTouchView invokes it, and it does nothing
	 * here.
	 */
	@Override
	public void OnCloseService(boolean isSuccess) {
	}

	/**
	 * Builds the floating button only once; while one exists later calls do nothing, so call
	 * closeEasyTouchView first to rebuild it.
	 */
	public void createEasyTouchView(){
		if(easyTouchView==null){
			easyTouchView = new FloatButton(activity, this);
			easyTouchView.setupWindow();
			easyTouchView.buildSettingView();
		}
	}

	/**
	 * Hiding and showing only change visibility; the view stays attached to the window manager.
	 */
	public void hideEasyTouchView(){
		if(easyTouchView!=null) easyTouchView.floatView.setVisibility(View.GONE);
	}

	public void showEasyTouchView(){
		if(easyTouchView!=null) easyTouchView.floatView.setVisibility(View.VISIBLE);
	}

	/**
	 * Tear-down order matters: pending snap callbacks are cancelled, the view is detached, the
	 * listener is told, the timer stops, and the reference is dropped so createEasyTouchView can
	 * build a new button.
	 */
	public void closeEasyTouchView(){
		if(easyTouchView!=null){
			Handler handler = easyTouchView.snapHandler;
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
			View floatView = easyTouchView.floatView;
			if (floatView != null) {
				try {
					// Any exception from removal is ignored, and floatView then stays set.
					easyTouchView.windowManager.removeViewImmediate(floatView);
					easyTouchView.floatView = null;
				} catch (Exception e) {
				}
			}
			easyTouchView.closeListener.OnCloseService(true);
			easyTouchView.stopTimer();
			easyTouchView = null;
		}
	}

	public void sdk_account(){
		Intent intent = new Intent(this.activity,AccountManager.class);
		this.activity.startActivity(intent);
	}

	/**
	 * Sends an empty style; the overload below passes the caller's style instead.
	 */
	public void sdk_login() {
		Intent intent = new Intent(activity,sdk_login.class);
		intent.putExtra("GAME_ID", gameId);
		intent.putExtra("server_id", serverId);
		intent.putExtra("chaname", chaName);
		intent.putExtra("style", "");
		activity.startActivity(intent);
	}

	public void sdk_login(String style) {
		Intent intent = new Intent(activity,sdk_login.class);
		intent.putExtra("GAME_ID", gameId);
		intent.putExtra("server_id", serverId);
		intent.putExtra("chaname", chaName);
		intent.putExtra("style", style);
		activity.startActivity(intent);
	}

	public void sdk_service(){
		Intent CustomerService = new Intent(activity,sdk_service.class);
		CustomerService.putExtra("GAME_ID",gameId);
		CustomerService.putExtra("server_id", serverId);
		CustomerService.putExtra("chaname", chaName);
		activity.startActivity(CustomerService);
	}

	public void sdk_order(){
		Intent orderRecords = new Intent(activity,OrderRecords.class);
		orderRecords.putExtra("GAME_ID", gameId);
		activity.startActivity(orderRecords);
	}

	public void sdk_reward() {
		Intent reward = new Intent(activity, RewardPage.class);
		reward.putExtra("GAME_ID", gameId);
		reward.putExtra("server_id", serverId);
		activity.startActivity(reward);
	}

	public void sdk_newspage(){
		Intent newsPage = new Intent(activity, NewsPage.class);
		newsPage.putExtra("GAME_ID", gameId);
		activity.startActivity(newsPage);
	}

	/**
	 * Fetches the fan page address for gameId. When "auth" is 1, the "desc" address is opened, and
	 * any other auth shows desc as a toast. A failed request, bad JSON or a non-numeric auth all
	 * end in the fixed error toast.
	 */
	public void sdk_fanpage(){
		//请求网址
		requestUrl = this.testMode?
				"https://mmm-ts.gameportal.example/auth_sdk/FansUrl/"
				:"https://mmm.gameportal.example/auth_sdk/FansUrl/";
		String url = requestUrl + gameId;
		//请求服务
		Ion.with(activity.getApplicationContext())
				.load("POST", url)
				.asString()
				.setCallback((e, result) -> {
					String j_reslut = null;
					String j_desc = null;
					try {
						JSONObject json = new JSONObject(result);
						j_reslut = json.getString("auth");
						if(Integer.valueOf(j_reslut)==1){
							//获取网站
							j_desc = json.getString("desc");
							linkUrl = j_desc;
							//检测是否有安装FB APP
							PackageManager packageManager = activity.getPackageManager();
							Uri uri;
							try{
								// getPackageInfo throws NameNotFoundException when the Facebook
								// app is absent, so the plain web address is opened instead of the
								// app's webview link.
								packageManager.getPackageInfo("com.facebook.katana", 0);
								uri = Uri.parse("fb://facewebmodal/f?href=" + linkUrl);
							}catch (PackageManager.NameNotFoundException ex){
								uri = Uri.parse(linkUrl);
							}
							Intent intent = new Intent(Intent.ACTION_VIEW,uri);
							activity.startActivity(intent);
						}
						else{
							j_desc = json.getString("desc");
							Toast.makeText(activity, j_desc, Toast.LENGTH_LONG).show();
						}
					} catch (Exception ex) {
						Toast.makeText(activity, "錯誤:讀取粉絲團網址出現錯誤", Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * Posts a login log signed with the MD5 of Guid, gameId, serverId, the time and a fixed key,
	 * joined in that order. If MD5 is unavailable the sign stays empty. The reply is ignored.
	 */
	@Deprecated
	public void doGameLog(){
		// Seconds since the epoch; the same value must go into both the hash and the timecall
		// parameter.
		long timecall = System.currentTimeMillis()/1000l;
		String GUID = this.getGuid();
		String cipherText = GUID+gameId+serverId+timecall+"SIGN_SECRET_PLACEHOLDER";
	MessageDigest messageDigest;
		String encryptText = "";

		try {
			messageDigest = MessageDigest.getInstance("md5");
			messageDigest.update(cipherText.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : messageDigest.digest()) {
				// Writes each digest byte as two uppercase hex digits, which are lowercased below;
				// for example, byte 0x0A becomes "0a".
				sb.append(String.format("%02X", b));
			}
			encryptText = sb.toString().toLowerCase();

		} catch (Exception e) {
		}

		this.requestUrl = this.testMode?
				"https://mmm-ts.gameportal.example/auth_sdk/game_loginlog/"
				:"https://mmm.gameportal.example/auth_sdk/game_loginlog/";

		Ion.with(activity.getApplicationContext())
				.load("POST", requestUrl)
				.setBodyParameter("Guid", GUID)
				.setBodyParameter("GameID", gameId)
				.setBodyParameter("timecall", String.valueOf(timecall))
				.setBodyParameter("ServerID", serverId)
				.setBodyParameter("sign", encryptText)
				.asString()
				.setCallback((e, result) -> {});
	}

	/**
	 * Opens the general payment screen for a result with request code 1; the item overload below
	 * uses IngamePayment and plain startActivity.
	 */
	public void sdk_buy() {
		Intent payment = new Intent();
		payment.setClass(activity,softstarPayment.class);
		payment.putExtra("GAME_ID", gameId);
		payment.putExtra("server_id", serverId);
		payment.putExtra("chaname", chaName);
		payment.putExtra("PayTag", payTag);
		activity.startActivityForResult(payment, 1);
	}

	public void sdk_buy(String item_id) {
		Intent payment = new Intent();
		payment.setClass(activity, IngamePayment.class);
		payment.putExtra("GAME_ID", gameId);
		payment.putExtra("server_id", serverId);
		payment.putExtra("chaname", chaName);
		payment.putExtra("PayTag", payTag);
		payment.putExtra("item_id", item_id);
		activity.startActivity(payment);
	}

	/**
	 * Same as sdk_buy() with an added CardPayID extra.
	 */
	public void sdk_buy_m(String cardPayID) {
		Intent payment = new Intent();
		payment.setClass(activity,softstarPayment.class);
		payment.putExtra("GAME_ID", gameId);
		payment.putExtra("server_id", serverId);
		payment.putExtra("chaname", chaName);
		payment.putExtra("PayTag", payTag);
		payment.putExtra("CardPayID", cardPayID);
		activity.startActivityForResult(payment, 1);
	}

	public void sdk_checkPurchased(){
		Intent intent = new Intent(activity, CheckPurchase.class);
		intent.putExtra("GAME_ID",gameId);
		intent.putExtra("server_id", serverId);
		intent.putExtra("PayTag", payTag);
		// CheckPurchase runs as a service, not a screen.
		activity.startService(intent);
	}

	/**
	 * 啟動付款幣別查詢服務
	 * @param QUERY_ID  查詢代號
	 */
	public void sdk_getPaymentCurrency(String QUERY_ID){
		Intent intent = new Intent(activity,PaymentCurrency.class);
		intent.putExtra("QUERY_ID", QUERY_ID);
		activity.startService(intent);
	}
	
	/**
	 * Compares the installed versionCode with the server's number for gameId. With auth 1 and a
	 * remote value strictly below the local code, it broadcasts "Version Check OK" on
	 * sdkVersionCheckAction; an equal or higher remote value shows the update dialog. For example,
	 * local 42 and remote 41 passes, while remote 42 asks for an update. Other auth values show
	 * desc with a contact note.
	 */
	public void sdk_versioncheck(){
		PackageInfo info = null;
		try {
			info = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		localVersionCode = info.versionCode;
		
		requestUrl = this.testMode?
                "https://mmm-ts.gameportal.example/api_service/Get_GameNo/Android/"
                :"https://mmm.gameportal.example/api_service/Get_GameNo/Android/";

		String url = requestUrl + gameId;
	
		Ion.with(activity.getApplicationContext())
		.load("POST", url)
		.asString()
		.setCallback((e, result) -> {
			String j_reslut = null;
			String j_desc = null;
			try {
				JSONObject json = new JSONObject(result);
				j_reslut = json.getString("auth");
				if(Integer.valueOf(j_reslut)==1){
					//獲取最新版本
					j_desc = json.getString("desc");
					remoteVersion = j_desc;
					if(remoteVersion==null){
						showVersionDialog("版本檢查失敗");
						return;
					}
					// Integer.valueOf throws on a non-numeric desc, which lands in the catch and
					// shows the failure dialog.
					if(Integer.valueOf(remoteVersion)<localVersionCode){
						//假如OK
						Intent bcastIntent = new Intent();
						bcastIntent.putExtra("RESULT", "Version Check OK");
						bcastIntent.setAction(sdkVersionCheckAction);
						activity.sendBroadcast(bcastIntent);
						return;
					}
					//假如還沒更新
					j_desc = "目前版本需要更新，將至Google Play下載更新版";
				}
				else{
					j_desc = json.getString("desc")+"，還請至粉絲團私訊中心進行諮詢，謝謝。";
					
				}
				
				//顯示提示訊息，並開啟googleplay
				showVersionDialog(j_desc);
				
			} catch (Exception ex) {
				showVersionDialog("版本檢查失敗");
			}
		});
	}
	
	/**
	 * The dialog cannot be cancelled, so the only way out is OK, which runs openStore and closes
	 * the activity in every case.
	 */
	public final void showVersionDialog(String message){
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle("版本檢查");
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setNeutralButton("OK", (dialog1, which) -> openStore(dialog1, which));
		dialog.show();
	}

	/*
	 * 開啟google play store
	 */
	private void openStore(DialogInterface dialog, int which) {
		if(remoteVersion==null){
			activity.finish();
			return;
		}
		
		String appId = activity.getPackageName();
		try {
			activity.startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
		} catch (android.content.ActivityNotFoundException anfe) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
					"https://play.google.com/store/apps/details?id=" + appId)));
		}

		// finishAndRemoveTask needs API 21; older versions can only finish the activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.finishAndRemoveTask();
		} else {
			activity.finish();
		}

	}
	
	/**
	 * Writes the version text under "Version" on every call as well as returning it.
	 */
	public String sdk_version(){
		// Save SDK version string
		preferences = this.activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
		preferences.edit().putString("Version", "Ver:4.0.13_2023/05/29").apply();
		return "Ver:4.0.13_2023/05/29";
	}

	/**
	 * Also saves the value under server_id; the sdk_* methods send the field, not the stored copy.
	 */
	public void setServerID(String id) {
		serverId = id;
		preferences = this.activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
		preferences.edit().putString("server_id", serverId).apply();
	}

	public void setChaname(String name) {
		chaName = name;
		preferences = this.activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
		preferences.edit().putString("chaname", chaName).apply();
	}

	/**
	 * Logs event_name with a single parameter keyed by event_name plus "_params"; for example,
	 * ("buy","5") logs buy with buy_params=5.
	 */
	public void setFBEvent(String event_name, String parm) {
		AppEventsLogger logger = AppEventsLogger.newLogger(activity);

		Bundle parameters = new Bundle();
		parameters.putString(event_name + "_params", parm);

		logger.logEvent(event_name, parameters);
	}

	/**
	 * Uses the activity passed in, not the stored one, and keys the single value by the event name
	 * itself.
	 */
	public void setAFevent(Activity activity,String name, String parm) {
		Map<String, Object> data = new HashMap<>();
		data.put(name, parm);
		AppsFlyerLib.getInstance().logEvent(activity, name, data);
	}


	public void setOnBuyEvent(OnBuyEvent buyEvent) {
		softstarCoreKit.buyEvent = buyEvent;
	}

	public void setOnLoginEvent(OnLoginEvent loginEvent) {
		softstarCoreKit.loginEvent = loginEvent;
	}

	public void setOnLogoutEvent(OnLogoutEvent logoutEvent){
		softstarCoreKit.logoutEvent = logoutEvent;
	}

	public void setOnCheckPurchaseEvent(OnCheckPurchaseEvent checkPurchaseEvent) {
		softstarCoreKit.checkPurchaseEvent = checkPurchaseEvent;
	}

	public void setOnPaymentCurrencyEventEvent(OnPaymentCurrencyEvent paymentCurrencyEvent) {
		softstarCoreKit.paymentCurrencyEvent = paymentCurrencyEvent;
	}

	public void setOnGetServerListEvent(OnGetServerListEvent serverListEvent) {
		softstarCoreKit.serverListEvent = serverListEvent;
	}

	public void setOnVersionEvent(OnVersionEvent versionEvent) {
		softstarCoreKit.versionEvent = versionEvent;
	}

	/**
	 * Maps the stored LoginType: 0 stays 0; 3, 4, 6, 7 and 10 are returned unchanged; any other
	 * value, such as 5, becomes -1.
	 */
	public int sdk_getLoginType(){
		preferences = this.activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
		int loginType = 0;
		loginType = preferences.getInt("LoginType", 0) != 0 ? (preferences.getInt("LoginType", 0) == 3 ? 3
				: (preferences.getInt("LoginType", 0) == 4 ? 4 : (preferences.getInt("LoginType", 0) == 6 ? 6 : (preferences.getInt("LoginType",0) == 7 ? 7 : (preferences.getInt("LoginType", 0) == 10 ? 10: -1))))) : 0;

		return loginType;
	}

	/**
	 * Builds the address from gameId and the current Guid, so an empty Guid leaves a trailing
	 * slash. The reply is passed unparsed to Unity and serverListEvent, whatever result the
	 * callback receives.
	 */
	public void getServerList(){

		String GUID = getGuid();

		this.requestUrl = this.testMode?
				"https://mpay-ts.gameportal.example/fac_service/ServerList/"
				:"https://mpay.gameportal.example/fac_service/ServerList/";

		String url = requestUrl + gameId + "/" + GUID;

		Ion.with(activity.getApplicationContext())
				.load("POST", url)
				.asString()
				.setCallback(new FutureCallback() {
					@Override
					public void onCompleted(Exception e, Object result) {
						UnityPlayer.UnitySendMessage("VelmerexSDK",
								"SDKMessage",
								String.format("SDKServiceListEventResult/%s", (String) result));
						if (serverListEvent != null) serverListEvent.onCompleted((String) result);
					}
				});
	}

	/**
	 * Picks the stored key by LoginType: 4 reads Guid, 7 reads Guid_7, 10 reads Guid_10, and
	 * anything else reads Guid_0. A missing key yields an empty string.
	 */
	public final String getGuid() {

		SharedPreferences preference = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);

		int loginType = preference.getInt("LoginType", 0);

		String guid = "";

		if (loginType == 4) {
			guid = preference.getString("Guid", "");
		} else if (loginType == 7) {
			guid = preference.getString("Guid_7", "");
		} else if (loginType == 10) {
			guid = preference.getString("Guid_10", "");
		} else {
			guid = preference.getString("Guid_0", "");
		}

		return guid;
	}

	public final void registerReceivers() {
		registerResultReceiver(fbLoginSuccessAction);
		registerResultReceiver(fbLoginCanceledAction);
		registerResultReceiver(fbLoginErrorAction);
		registerResultReceiver(softstarCoreKit.fbLoginSuccessAction);
		registerResultReceiver(sdkLoginSuccessAction);
		registerResultReceiver(sdkLoginErrorAction);
		registerResultReceiver(getFbAppIdAction);
		registerResultReceiver(sdkPaymentResultAction);
		registerResultReceiver(sdkVersionCheckAction);
		registerResultReceiver(sdkLogoutAction);
		registerResultReceiver(sdkCheckPurchasedAction);
		registerResultReceiver(sdkPaymentCurrencyAction);
	}

	/**
	 * Each action gets its own registration of the same receiver. On Android 13 and later it is
	 * marked not exported, so other apps cannot deliver to it.
	 */
	private void registerResultReceiver(String action) {
		IntentFilter filter = new IntentFilter(action);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.registerReceiver(resultReceiver, filter);
		}
	}

	/**
	 * Decodes the file at path into a bitmap and shows the Facebook share dialog with it as a
	 * single photo.
	 */
	public void shareImagetoFB(String path){
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		SharePhoto photo = new SharePhoto.Builder()
				.setBitmap(bitmap)
				.build();
		SharePhotoContent content = new SharePhotoContent.Builder()
				.addPhoto(photo)
				.build();
		ShareDialog shareDialog = new ShareDialog(activity);
		shareDialog.show(content);
	}

	public void shareLinktoFB(String url){
		ShareDialog shareDialog = new ShareDialog(activity);
		// When link content cannot be shown, the method returns without showing anything.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent content = new ShareLinkContent.Builder()
					.setContentUrl(Uri.parse(url))
					.build();

			shareDialog.show(content);
		}

	}

	/**
	 * Logs the standard achieved-level event with the level text under fb_level.
	 */
	public void trackFBLevel(String level){
		AppEventsLogger logger = AppEventsLogger.newLogger(activity);
		Bundle parameters = new Bundle();
		parameters.putString("fb_level", level);
		logger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, parameters);
	}

	/**
	 * One call removes every action registration of resultReceiver at once. The
	 * IllegalArgumentException thrown when it is not registered, such as on a second call, is
	 * ignored.
	 */
	public void unregisterReceiver(){

		try{
			if(this.activity!=null)
				activity.unregisterReceiver(resultReceiver);
		}
		catch(IllegalArgumentException ex)
		{

		}
	}
}
