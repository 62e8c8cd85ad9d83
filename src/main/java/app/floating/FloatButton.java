/*
 * Shows a small draggable icon in its own application window above an Activity, docks it to a
 * screen edge when released and, after five idle seconds, slides it halfway out of view; a tap
 * opens a full-screen settings panel whose buttons start account, order, service and fan-page
 * activities. The constructor loads the "Preference" SharedPreferences that later steps read,
 * setupWindow inflates and adds the icon window, and buildSettingView inflates the panel, so both
 * must run before the first tap. The touch listener moves the window on ACTION_MOVE; on ACTION_UP
 * it either treats the gesture as a tap, swapping the icon window for a PopupWindow until it is
 * dismissed, or docks the icon and schedules the slide-out. Screen size, rotation and
 * statusBarOffset are captured in fields shared by the layout and animation code, and the context
 * must be an Activity because it is cast to one throughout.
 */
package app.floating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velmerex.softstarsdk.AccountManager;
import com.velmerex.softstarsdk.NewsPage;
import com.velmerex.softstarsdk.OrderRecords;
import com.velmerex.softstarsdk.sdk_service;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The icon seen on screen is floatView, which setupWindow inflates and adds to the window manager;
 * this View itself supplies getContext and getResources to that code.
 */
public class FloatButton extends View{

	public Button closeButton;
	public Context context =null;
	public SharedPreferences prefs = null;
	public String gameId;
	public String serverId;
	public String characterName;
	public CloseListener closeListener;
	public WindowManager windowManager;
	public View floatView;
	/**
	 * badge sits on the floating icon and serviceBadge on the service button; each is created only
	 * when the "hasMessage" preference is true, so every use null-checks it.
	 */
	public BadgeView badge,serviceBadge;
	public interface CloseListener {
		void OnCloseService(boolean bol);
	}
	/**
	 * Surface rotation captured once in setupWindow; docking and animation branch on this stored
	 * value, not on the current rotation.
	 */
	public int rotation;
	public ImageView iconView = null;
	/**
	 * Position and size of the icon window; gravity START|TOP makes x and y offsets from the
	 * top-left corner, and the touch listener edits them and then calls updateViewLayout.
	 */
	public WindowManager.LayoutParams layoutParams;
	/**
	 * Filled from the display's real size in setupWindow and 0 before it runs.
	 */
	public int halfWidth = 0;
	public int halfHeight = 0;
	public int screenWidth = 0;
	public int screenHeight = 0;
	public LinearLayout buttonContainer;
	/**
	 * Finger position inside the icon at ACTION_DOWN, subtracted when docking so the grabbed point
	 * stays under the finger.
	 */
	public float touchX;
	public float touchY;
	public View settingView;
	public TextView versionView;
	public PopupWindow popupWindow;
	/**
	 * lastX and lastY copy the window position whenever dragState is 0 and are clamped to plus or
	 * minus the half sizes when a tap opens the panel.
	 */
	public int rawTouchX,rawTouchY,lastX,lastY;
	public int settingLayoutId;
	/**
	 * The four button ids are the values 1 to 4 assigned in buildSettingView, and 0 means that
	 * button is not enabled; statusBarOffset is a pixel inset taken either from the cutout or from
	 * the status bar height.
	 */
	public int accountButtonId,orderButtonId,serviceButtonId,fansButtonId,statusBarOffset;
	/**
	 * 1 while the icon is being dragged, reset to 0 when a drag is docked.
	 */
	public int dragState=0;
	/**
	 * Holds the pending slide-out; a move cancels it so the icon never slides while the finger is
	 * on it.
	 */
	public Handler snapHandler;
	/**
	 * Dismissing first fires the dismiss listener, which re-adds floatView to the window; the icon
	 * is then hidden while the account activity runs, started from the host Activity with request
	 * code 1.
	 */
	private void openAccount(View view){
		popupWindow.dismiss();
		floatView.setVisibility(View.INVISIBLE);
		Intent intent = new Intent(context, AccountManager.class);
		((Activity) context).startActivityForResult(intent, 1);
	}

	/**
	 * Portrait variant with the same steps, attached to the portrait account button.
	 */
	private void openAccountPortrait(View view){
		popupWindow.dismiss();
		floatView.setVisibility(View.INVISIBLE);
		Intent intent = new Intent(context, AccountManager.class);
		((Activity) context).startActivityForResult(intent, 1);
	}

	/**
	 * Stores the cutout's left safe inset, or 0 when the window reports no cutout; it runs through
	 * a decor-view post from hasStatusBarInset on API 28 and above.
	 */
	private void updateDisplayCutout(View rootView) {
		DisplayCutout cutout = rootView.getRootWindowInsets().getDisplayCutout();
		statusBarOffset = cutout != null ? cutout.getSafeInsetLeft() : 0;
	}

	/**
	 * GameID is read again at click time, so a value stored after setup is passed on; a missing
	 * key sends an empty string.
	 */
	private void openOrderRecords(View view){
		popupWindow.dismiss();
		floatView.setVisibility(View.INVISIBLE);
		Intent intent = new Intent(context,OrderRecords.class);
		gameId = prefs.getString("GameID", "");
		intent.putExtra("GAME_ID", gameId);
		((Activity) context).startActivityForResult(intent, 1);
	}
	/**
	 * Framework dimension lookup; 0 when the resource does not exist, which makes the bottom dock
	 * fall back to twice statusBarOffset.
	 */
	private int getNavigationBarHeight() {
		int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		return (resourceId > 0) ? getResources().getDimensionPixelSize(resourceId) : 0;
	}

	/**
	 * Portrait variant of openOrderRecords with the same steps.
	 */
	private void openOrderRecordsPortrait(View view){
		popupWindow.dismiss();
		floatView.setVisibility(View.INVISIBLE);
		Intent intent = new Intent(context,OrderRecords.class);
		gameId = prefs.getString("GameID", "");
		intent.putExtra("GAME_ID", gameId);
		((Activity) context).startActivityForResult(intent, 1);
	}
	/**
	 * Opening the service screen clears the service badge; game id, server id and character name
	 * are read from preferences at click time, each defaulting to an empty string.
	 */
	private void openService(View view) {
		if (serviceBadge != null) {
			serviceBadge.hide();
		}
		popupWindow.dismiss();
		floatView.setVisibility(View.INVISIBLE);
		Intent intent = new Intent(context, sdk_service.class);
		gameId = prefs.getString("GameID", "");
		serverId = prefs.getString("server_id", "");
		characterName = prefs.getString("chaname", "");

		intent.putExtra("GAME_ID", gameId);
		intent.putExtra("server_id", serverId);
		intent.putExtra("chaname", characterName);
		((Activity) context).startActivityForResult(intent, 1);
	}
	/**
	 * Two game ids map to fixed privacy URLs; every other id, including a missing one, gets a URL
	 * derived from the package name.
	 */
	private String getPrivacyUri() {
		String gameIdValue = prefs.getString("GameID", "");
		String privacyUrlString;

		switch(gameIdValue) {
			case "NBJ":
				privacyUrlString = "https://title-one.example/privacy";
				break;
			case "NBK":
				privacyUrlString = "https://title-two.example/privacy";
				break;
			default:
				// The privacy host is built from the package name parts in reverse order
				String packageName = context.getPackageName();
				String[] parts = packageName.split("\\.");
				privacyUrlString ="https://" + parts[2] + "." + parts[1] + "." + parts[0]+".tw"+ "/privacy";
		}

		return privacyUrlString;
	}
    /**
     * Portrait variant of openService with the same steps.
     */
    private void openServicePortrait(View view) {

    	if (serviceBadge != null) {
    		serviceBadge.hide();
		}

    	popupWindow.dismiss();
    	floatView.setVisibility(View.INVISIBLE);
    	Intent intent = new Intent(context, sdk_service.class);
		gameId = prefs.getString("GameID", "");
		serverId = prefs.getString("server_id", "");
		characterName = prefs.getString("chaname", "");

		intent.putExtra("GAME_ID", gameId);
    	intent.putExtra("server_id", serverId);
    	intent.putExtra("chaname", characterName);
    	((Activity) context).startActivityForResult(intent, 1);
	}
	/**
	 * The extra "fansflag" uses the same string as key and value, and NewsPage receives it
	 * together with the game id.
	 */
	private void openFansPage(View view) {
		popupWindow.dismiss();
		floatView.setVisibility(View.INVISIBLE);
		Intent intent = new Intent(context, NewsPage.class);
		gameId = prefs.getString("GameID", "");
		intent.putExtra("GAME_ID", gameId);
		intent.putExtra("fansflag","fansflag");
		((Activity) context).startActivityForResult(intent, 1);
	}
	/**
	 * Landscape variant of openFansPage with the same steps.
	 */
	private void openFansPageLandscape(View view){
		popupWindow.dismiss();
		floatView.setVisibility(View.INVISIBLE);
		Intent intent = new Intent(context, NewsPage.class);
		gameId = prefs.getString("GameID", "");
		intent.putExtra("GAME_ID", gameId);
		intent.putExtra("fansflag","fansflag");
		((Activity) context).startActivityForResult(intent, 1);
	}
	/**
	 * The context is kept for the Activity casts used by setupWindow and the open methods;
	 * preferences come from the private file "Preference".
	 */
	public FloatButton(Context context, CloseListener listener) {
		super(context);
		this.context = context;
		this.closeListener = listener;
		prefs = this.context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
	}
	/**
	 * Decides whether system bars or a cutout force an offset, by API level: below 24 never, 24 to
	 * 27 by status bar height, 28 and above by the cutout's left inset.
	 */
	public final boolean hasStatusBarInset() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return false;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// The cutout inset is read asynchronously; the current call sees the last stored value
			View decorView = ((Activity) getContext()).getWindow().getDecorView();
			// Because the post runs later, the first call on a new instance returns false
			// (statusBarOffset starts at 0) and later calls see the stored inset.
			decorView.post(() -> updateDisplayCutout(decorView));
			return statusBarOffset > 0;
		} else {
			// The bar counts only if taller than 24dp: at densityDpi 480 the limit is 72px, so a
			// 96px bar sets statusBarOffset to 96 and returns true, while a 72px bar returns false
			// and leaves the offset unchanged.
			int identifier = getResources().getIdentifier("status_bar_height", "dimen", "android");
			int statusBarHeight = identifier > 0 ? getResources().getDimensionPixelSize(identifier) : 0;
			int minBarHeight = dpToPx(24.0f);
			if (statusBarHeight > minBarHeight) {
				statusBarOffset = statusBarHeight;
				return true;
			} else {
				return false;
			}
		}
	}
	/**
	 * Measures the screen, inflates the icon layout found by name in the app package, and adds it
	 * as a small window; call once, after construction and before any touch, since the touch
	 * listener relies on layoutParams and windowManager.
	 */
	public final void setupWindow() {
		this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Activity context = (Activity) getContext();
		Display display = context.getWindowManager().getDefaultDisplay();
		rotation = display.getRotation();
		Point screenSize = new Point();
		// getRealSize includes the system bar areas, so the edge positions below are measured
		// against the full display.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(screenSize);
		} else {
			display.getSize(screenSize);
		}

		// Integer halves, so a 1081px width gives halfWidth 540.
		this.halfWidth = screenSize.x / 2;
		this.halfHeight = screenSize.y / 2;
		this.screenHeight = screenSize.y;
		this.screenWidth = screenSize.x;
		int floatViewLayoutId = context.getResources().getIdentifier("easy_touch_view", "layout", context.getPackageName());
		int imageViewId = context.getResources().getIdentifier("easy_touch_view_imageview", "id", context.getPackageName());
		floatView = LayoutInflater.from(context).inflate(floatViewLayoutId, null);
		iconView = floatView.findViewById(imageViewId);

		// The icon badge is shown with the text "1" only when the stored flag says a message is
		// waiting.
		if (prefs.getBoolean("hasMessage", false)) {
			badge = new BadgeView(context, iconView);
			badge.setText("1");
			badge.show();
		}
		floatView.setBackgroundColor(Color.TRANSPARENT);
		floatView.setOnTouchListener(touchListener);
		layoutParams = new WindowManager.LayoutParams();
		// An application window tied to the Activity; NOT_TOUCH_MODAL lets touches outside the
		// icon reach the Activity below, and NOT_FOCUSABLE keeps key input with it.
		layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN ;
		layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
		layoutParams.gravity = Gravity.START | Gravity.TOP;
		// The inset offset goes to x only for rotations 90 and 270 and to y only for 0 and 180,
		// and only up to API 27.
		if (hasStatusBarInset() && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
			layoutParams.x = statusBarOffset;
		} else {
			layoutParams.x = 0;
		}
		if (hasStatusBarInset() && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
			layoutParams.y = statusBarOffset;
		} else {
			layoutParams.y = 0;
		}

		// Both coordinates are then set to 0, so the window is added at the top-left corner.
		this.layoutParams.x = 0;
		this.layoutParams.y = 0;
		float density = context.getResources().getDisplayMetrics().density;
		boolean isLargeScreen = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		// One third of 100dp, doubled on large screens: at density 3 that is 300/3 = 100px, or
		// 200px when the layout is large or bigger; the height copies the width, so the icon is
		// square.
		this.layoutParams.width = (int) ((isLargeScreen ? density * 100.0f * 2.0f : density * 100.0f) / 3.0f);
		this.layoutParams.height = this.layoutParams.width;
		// A translucent format lets the transparent background really show through.
		this.layoutParams.format = PixelFormat.TRANSLUCENT;
		// From here on the touch listener moves the window through updateViewLayout on this same
		// LayoutParams object.
		this.windowManager.addView(floatView, layoutParams);
		if (this.context != null && this.floatView != null) {
			// Five seconds after setup the icon slides up by half its height: with no inset
			// always, and with an inset only in rotations 90 and 270; a portrait rotation with an
			// inset gets no initial slide.
			if (!this.hasStatusBarInset()) {
				this.snapHandler = new Handler();
				this.snapHandler.postDelayed(() -> slideOutIcon(), 5000);
			} else {
				if (!this.hasStatusBarInset()) return;
				if (rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270) return;
				this.snapHandler = new Handler();
				this.snapHandler.postDelayed(() -> slideOutIconAndBadge(), 5000);
			}
		}
	}
	/**
	 * Scales by densityDpi over 160 using system resources and rounds: at 480 dpi the factor is 3,
	 * so 24dp becomes 72px.
	 */
	public final int dpToPx(float dp)
	{
		return Math.round(dp*((float) Resources.getSystem().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
	}
	/**
	 * Created with the looper of the constructing thread; what 0 sets the "box_n" background on
	 * the icon and stops the panel timer, what 1 sets the same background without stopping it, and
	 * other codes do nothing.
	 */
	public Handler messageHandler = new Handler(){
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case 0:
	    		int resId = context.getResources().getIdentifier("box_n", "drawable", context.getPackageName());
	    		iconView.setBackgroundDrawable(getResources().getDrawable(resId));
                stopTimer();
                break;
             case 1:
            	 int resId2 = context.getResources().getIdentifier("box_n", "drawable", context.getPackageName());
            	 iconView.setBackgroundDrawable(getResources().getDrawable(resId2));
                break;
            }
        }
    };
    	/**
    	 * Drives dragging, tap detection and docking for the icon window; the fields below keep
    	 * the press state between events.
    	 */
    	public View.OnTouchListener touchListener = new View.OnTouchListener() {
    		private float downRawX, downRawY;
    		private int downX, downY;
    		public boolean onTouch(View v, MotionEvent event) {
    			int action = event.getAction();
    			float rawX = event.getRawX();
    			float rawY = event.getRawY();

    			// While not dragging, lastX and lastY follow the window position, so they hold the
    			// start position once a drag begins.
    			if (dragState == 0) {
    				lastX = layoutParams.x;
    				lastY = layoutParams.y;
    			}
    			// Every event cancels running or finished slide animations; since those keep their
    			// end state, clearing them snaps the icon back fully on screen.
    			iconView.clearAnimation();
    			if (badge != null) {
    				badge.clearAnimation();
    			}

    			// The press records both the finger offset inside the icon and the window
    			// position, which the move and release steps measure against.
    			if (action == MotionEvent.ACTION_DOWN) {

    				touchX = event.getX();
    				touchY = event.getY();
    				downRawX = rawX;
    				downRawY = rawY;
    				downX = layoutParams.x;
    				downY = layoutParams.y;
    				rawTouchX = (int)rawX;
    				rawTouchY = (int)rawY;
    			} else if (action != MotionEvent.ACTION_MOVE) {

    				// On release the position is first settled (tap or dock) and then the
    				// slide-out is rescheduled from the release point.
    				if (action == MotionEvent.ACTION_UP) {
    					settle(rawX, rawY);
    					if (floatView != null) {
    						scheduleSnap(rawX, rawY);
    					}
    					iconView.invalidate();
    				} else {
    					// Other actions such as ACTION_CANCEL are consumed without docking or
    					// rescheduling.
    					return true;
    				}
    			} else {

    				// Dropping pending callbacks stops a scheduled slide-out from firing mid-drag.
    				if (snapHandler != null) {
    					snapHandler.removeCallbacksAndMessages(null);
    				}
    				// The new position is the press position plus the finger's travel: a window at
    				// (0, 400) with the finger going from (30, 430) to (230, 530) moves to (200,
    				// 500).
    				int deltaX = (int)(rawX - downRawX);
    				int deltaY = (int)(rawY - downRawY);
    				layoutParams.x = downX + deltaX;
    				layoutParams.y = downY + deltaY;
    				dragState = 1;
    				windowManager.updateViewLayout(floatView, layoutParams);
    				iconView.invalidate();
    				return true;
    			}

    			floatView.invalidate();
    			return true;
    		}

    		// Replaces any pending slide-out with a new one that calls snapToEdge with the release
    		// point five seconds later; skipped once context or floatView is null.
    		private void scheduleSnap(float x, float y) {
    			if (context == null || floatView == null)
    				return;
    			if (snapHandler != null) {
    				snapHandler.removeCallbacksAndMessages(null);
    			}
    			snapHandler = new Handler();
    			snapHandler.postDelayed(() -> snapToEdge(y, x), 5000);
    		}

    		private void settle(float rawX, float rawY) {
    			// savedX and savedY mark where reattachView re-adds the icon. The tap test is
    			// strict: pressed at window x 100, a release at 119 is a tap and at 120 is not,
    			// and y must pass the same 20px test.
    			savedX = layoutParams.x;
    			savedY = layoutParams.y;
    			// A release within 20px of the press position counts as a tap and opens the settings panel
    			if (downX - 20 < savedX && savedX < downX + 20 &&
    					downY - 20 < savedY && savedY < downY + 20) {
    				if (badge != null) {
    					badge.hide();
    				}
    				layoutParams.x = halfWidth;
    				layoutParams.y = halfHeight;

    				// The panel covers the screen. It must be focusable for outside touches to be
    				// delivered.
    				popupWindow = new PopupWindow(settingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
    				popupWindow.setOutsideTouchable(true);
    				popupWindow.setTouchable(true);
    				// A non-null background drawable is what lets PopupWindow react to touches
    				// outside its content on older platform versions.
    				popupWindow.setBackgroundDrawable(new BitmapDrawable());
    				// Outside touches dismiss the panel and are consumed; all other touches return
    				// false and reach the panel's own views.
    				popupWindow.setTouchInterceptor(new OnTouchListener() {
    	                @Override
    	                public boolean onTouch(View v, MotionEvent event) {
    	                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
    	                        if (popupWindow != null) {
    	                            popupWindow.dismiss();
    	                        }
    	                        return true;
    	                    }
    	                    return false;
    	                }
    	            });
    				popupWindow.setContentView(settingView);

    				// Clamps into plus or minus the half sizes: with halfWidth 540 a lastX of 900
    				// becomes 540 and -900 becomes -540.
    				if (Math.abs(lastX) > halfWidth) {
    					lastX = (lastX > 0) ? halfWidth : -halfWidth;
    				}
    				if (Math.abs(lastY) > halfHeight) {
    					lastY = (lastY > 0) ? halfHeight : -halfHeight;
    				}

    				// The icon window is taken down while the panel shows; the dismiss listener
    				// set below adds it back, so this removal and that add stay paired.
    				windowManager.removeView(floatView);
    				if (popupWindow != null) {
    					// Shown centered over the whole screen; settingView comes from
    					// buildSettingView, which must have run before a tap.
    					popupWindow.showAtLocation(settingView, Gravity.CENTER, 0, 0);
    				}
    				// The check task starts at once and repeats every 100 ms; it is created only
    				// when no timer exists, and stopTimer nulls the field so the next tap starts a
    				// fresh one.
    				if (timer == null) {
    					timer = new Timer();
    					timerTask = new PopupCheckTask(FloatButton.this);
    					timer.schedule(timerTask, 0L, 100L);
    				}

    				// Dismissing the panel in any way runs reattachView, which restores the icon
    				// at the saved release position.
    				popupWindow.setOnDismissListener(() -> reattachView());
    				return;
    			}

    			// Resetting dragState lets the next event refresh lastX and lastY.
    			dragState = 0;
    			float originX = touchX;
    			float originY = touchY;

    			// Dock the icon to the nearest screen edge
    			if (rawY < screenHeight / 2) {
    				// Zones by release height, e.g. screenHeight 2340: above 585 docks to the top
    				// edge keeping x, 585 up to half docks to the left or right side keeping y,
    				// and the bottom half mirrors this; a release exactly at 1170 matches neither
    				// branch and keeps the dragged position.
    				if (rawY < screenHeight / 4) {
    					layoutParams.x = (int)(rawX - originX);
    					// Top edge: y is statusBarOffset only for rotations 0 and 180 with an
    					// inset on API 27 or lower, and 0 otherwise.
    					if (hasStatusBarInset() && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
    						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
    							layoutParams.y = statusBarOffset;
    						} else {
    							layoutParams.y = 0;
    						}
    					} else {
    						layoutParams.y = 0;
    					}
    				} else {

    					// Left or right is chosen by the release x against half the screen width.
    					if (rawX < screenWidth / 2) {
    						if ((hasStatusBarInset() && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
    							if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
    								layoutParams.x = statusBarOffset;
    							} else {
    								layoutParams.x = 0;
    							}
    						} else {
    							layoutParams.x = 0;
    						}
    					} else {

    						if (hasStatusBarInset() && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
    							// With an inset in rotations 90 and 270 the right edge is pulled
    							// in by twice statusBarOffset; otherwise x is the full width.
    							layoutParams.x = screenWidth - (statusBarOffset * 2);
    						} else {
    							layoutParams.x = screenWidth;
    						}
    					}


    					// The side dock keeps the finger height minus its offset inside the icon;
    					// on API 28 and above with an inset in rotations 0 and 180 the
    					// statusBarOffset is subtracted as well.
    					if (hasStatusBarInset() && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
    						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
    							layoutParams.y = (int)(rawY - originY - statusBarOffset);
    						} else {
    							layoutParams.y = (int)(rawY - originY);
    						}
    					} else {
    						layoutParams.y = (int)(rawY - originY);
    					}
    				}
    			} else if (rawY > screenHeight / 2) {

    				// Bottom quarter: the distance to the bottom edge is under a quarter of the
    				// height, e.g. a release below 1755 on a 2340px screen.
    				if (screenHeight - rawY < screenHeight / 4) {
    					layoutParams.x = (int)(rawX - originX);
    					if (hasStatusBarInset() && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
    						// Bottom edge: with an inset in rotations 0 and 180, y leaves room for
    						// the navigation bar height, or twice statusBarOffset when the
    						// framework reports no bar; otherwise y is the full height.
    						if (getNavigationBarHeight() != 0) {
    							layoutParams.y = screenHeight - getNavigationBarHeight();
    						} else {
    							layoutParams.y = screenHeight - (statusBarOffset * 2);

    						}
    					} else {
    						layoutParams.y = screenHeight;
    					}
    				} else {
    					// Lower middle band: chooses the left or right side the same way as the
    					// upper middle band.
    					if (rawX < screenWidth / 2) {
    						if ((hasStatusBarInset() && rotation == Surface.ROTATION_90) || rotation == Surface.ROTATION_270) {
    							if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
    								layoutParams.x = statusBarOffset;
    							} else {
    								layoutParams.x = 0;
    							}
    						} else {
    							layoutParams.x = 0;
    						}
    					} else {

    						if (hasStatusBarInset() && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
    							layoutParams.x = screenWidth - (statusBarOffset * 2);
    						} else {
    							layoutParams.x = screenWidth;
    						}
    					}

    					if (hasStatusBarInset() && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
    						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
    							layoutParams.y = (int)(rawY - originY - statusBarOffset);
    						} else {
    							layoutParams.y = (int)(rawY - originY);
    						}
    					} else {
    						layoutParams.y = (int)(rawY - originY);
    					}
    				}
    			}

    			// The docked position is applied in one layout update.
    			windowManager.updateViewLayout(floatView, layoutParams);
    		}
    		// Slides the docked icon halfway off the nearest edge
    		private void snapToEdge(float y, float x) {
    			// Uses the same zones as settle and moves the icon by half its own size;
    			// TranslateAnimation takes pixel deltas, so a 100px icon moves 50px over 1000 ms
    			// and fillAfter holds it there until the next touch clears it.
    			int height = screenHeight / 2;
    			TranslateAnimation snapAnim;
    			BadgeView target;
    			if (y < height) {

    				if (y < screenHeight / 4) {
    					// The result is discarded; on API 28 and above the call still posts a
    					// cutout refresh for later checks.
    					hasStatusBarInset();
    					// Top zone: rotations 90 and 270 slide up by half the height; rotations 0
    					// and 180 do so only when no inset is reported.
    					if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
    						snapAnim = new TranslateAnimation(0, 0, 0, 0 - iconView.getHeight() / 2);
    						snapAnim.setFillAfter(true);
    						snapAnim.setDuration(1000);
    						iconView.startAnimation(snapAnim);
    						target = badge;
                            // The badge reuses the same animation, and only when it exists and is
                            // shown, so it moves with the icon.
                            if (target != null && target.shown) {
                            	target.startAnimation(snapAnim);
    						}
    					} else {
    						if (hasStatusBarInset()) {
    							return;
    						}
    						snapAnim = new TranslateAnimation(0, 0, 0, 0 - iconView.getHeight() / 2);
    						snapAnim.setFillAfter(true);
    						snapAnim.setDuration(1000);
    						iconView.startAnimation(snapAnim);
    						target = badge;
    						if (target != null && target.shown) {
    							target.startAnimation(snapAnim);
    						}

						}
    				} else {
    					hasStatusBarInset();
    					// Upper middle band: rotations 0 and 180 slide left or right by the
    					// release side; rotations 90 and 270 return without animation when an
    					// inset is reported.
    					if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
    						if (x < screenWidth / 2) {
    							snapAnim = new TranslateAnimation(0, 0 - iconView.getWidth() / 2, 0, 0);
    							snapAnim.setFillAfter(true);
    							snapAnim.setDuration(1000);
    							iconView.startAnimation(snapAnim);
    							target = badge;
    							if (target != null && target.shown) {
    								target.startAnimation(snapAnim);
    							}
    						} else {
    							// A positive x delta pushes the icon half off the right edge.
    							snapAnim = new TranslateAnimation(0, iconView.getWidth()/2, 0, 0);
    							snapAnim.setFillAfter(true);
    							snapAnim.setDuration(1000);
    							iconView.startAnimation(snapAnim);
    							target = badge;
    							if (target != null && target.shown) {
    								target.startAnimation(snapAnim);
    							}
    						}
    					} else {
    						if (hasStatusBarInset()) {
    							return;
    						}
    						if (x < screenWidth / 2) {
    							snapAnim = new TranslateAnimation(0, 0 - iconView.getWidth() / 2, 0, 0);
    							snapAnim.setFillAfter(true);
    							snapAnim.setDuration(1000);
    							iconView.startAnimation(snapAnim);
    							target = badge;
    							if (target != null && target.shown) {
    								target.startAnimation(snapAnim);
    							}
    						} else {
    							snapAnim = new TranslateAnimation(0, iconView.getWidth()/2, 0, 0);
    							snapAnim.setFillAfter(true);
    							snapAnim.setDuration(1000);
    							iconView.startAnimation(snapAnim);
    							target = badge;
    							if (target != null && target.shown) {
    								target.startAnimation(snapAnim);
    							}
    						}
    					}
    				}
    			} else if (y > height) {
    				// Bottom zone: slides down by half the height, with the same rotation and
    				// inset rules as the top zone.
    				if (screenHeight - y < screenHeight / 4) {
    					hasStatusBarInset();
    					if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
    						snapAnim = new TranslateAnimation(0, 0, 0, iconView.getHeight() / 2);
    						snapAnim.setFillAfter(true);
    						snapAnim.setDuration(1000);
    						iconView.startAnimation(snapAnim);
    						target = badge;
                            if (target != null && target.shown) {
                            	target.startAnimation(snapAnim);
    						}
    					} else {
    						if (hasStatusBarInset()) {
    							return;
    						}
    						snapAnim = new TranslateAnimation(0, 0, 0, iconView.getHeight() / 2);
    						snapAnim.setFillAfter(true);
    						snapAnim.setDuration(1000);
    						iconView.startAnimation(snapAnim);
    						target = badge;
    						if (target != null && target.shown) {
    							target.startAnimation(snapAnim);
    						}

						}

    				} else {
    					// Lower middle band: same left or right rules as the upper middle band.
    					hasStatusBarInset();
    					if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
    						if (x < screenWidth / 2) {
    							snapAnim = new TranslateAnimation(0, 0 - iconView.getWidth() / 2, 0, 0);
    							snapAnim.setFillAfter(true);
    							snapAnim.setDuration(1000);
    							iconView.startAnimation(snapAnim);
    							target = badge;
    							if (target != null && target.shown) {
    								target.startAnimation(snapAnim);

    							}
    						} else {
    							snapAnim = new TranslateAnimation(0, iconView.getWidth() / 2, 0, 0);
    							snapAnim.setFillAfter(true);
    							snapAnim.setDuration(1000);
    							iconView.startAnimation(snapAnim);
    							target = badge;
    							if (target != null && target.shown) {
    								target.startAnimation(snapAnim);
    							}
    						}
    					} else {
    						if (hasStatusBarInset()) {
    							return;
    						}
    						if (x < screenWidth / 2) {
    							snapAnim = new TranslateAnimation(0, 0 - iconView.getWidth() / 2, 0, 0);
    							snapAnim.setFillAfter(true);
    							snapAnim.setDuration(1000);
    							iconView.startAnimation(snapAnim);
    							target = badge;
    							if (target != null && target.shown) {
    								target.startAnimation(snapAnim);
    							}
    						} else {
    							snapAnim = new TranslateAnimation(0, iconView.getWidth() / 2, 0, 0);
    							snapAnim.setFillAfter(true);
    							snapAnim.setDuration(1000);
    							iconView.startAnimation(snapAnim);
    							target = badge;
    							if (target != null && target.shown) {
    								target.startAnimation(snapAnim);
    							}
    						}

    					}
    				}
    			}
    		}

    		// Restores the saved release position and re-adds the window removed in settle;
    		// skipped when context is null.
    		private void reattachView() {
    			layoutParams.x = savedX;
    			layoutParams.y = savedY;
    			if (context != null) {
    				windowManager.addView(floatView, layoutParams);
    			}
    		}
    	};

	/**
	 * Window position at the last tap, used when the panel is dismissed.
	 */
	public int savedX;
	public int savedY;
	/**
	 * Non-null while the panel check task is scheduled; stopTimer clears both.
	 */
	public Timer timer = null;
	public TimerTask timerTask = null;

	/**
	 * The initial slide-out after setup: moves the icon up by half its height over 1000 ms and
	 * keeps it there; the badge, if one was created, moves with it.
	 */
	private void slideOutIcon() {
		TranslateAnimation animLeft = new TranslateAnimation(0, 0, 0, 0 - iconView.getHeight() / 2);
		animLeft.setFillAfter(true);
		animLeft.setDuration(1000);
		iconView.startAnimation(animLeft);
		if (badge != null) {
			badge.startAnimation(animLeft);
		}
	}
	/**
	 * Runs the same upward slide as slideOutIcon and is scheduled for rotations 90 and 270 when an
	 * inset is reported.
	 */
	private void slideOutIconAndBadge() {
		TranslateAnimation animLeft = new TranslateAnimation(0, 0, 0, 0 - iconView.getHeight() / 2);
		animLeft.setFillAfter(true);
		animLeft.setDuration(1000);
		iconView.startAnimation(animLeft);
		if (badge != null) {
			badge.startAnimation(animLeft);
		}
	}

	/**
	 * The dismiss listener puts the icon back at its saved position.
	 */
	private void closePanel(View view) {
		// Does nothing when no panel was ever opened.
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}
	/**
	 * The task is cancelled before the timer, and both fields are nulled because a cancelled Timer
	 * cannot be scheduled again, so settle creates new ones.
	 */
	public final void stopTimer() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Builds the panel for the current orientation and stores it in settingView for settle; every
	 * resource is looked up by name in the app package. Call once, since the buttons are added to
	 * the container on each call.
	 */
	public final void buildSettingView() {
		int orientation = getResources().getConfiguration().orientation;
		settingLayoutId = context.getResources().getIdentifier("show_setting_table", "layout", context.getPackageName());
		int buttonContainerId = context.getResources().getIdentifier("setting_table", "id", context.getPackageName());
		settingView = LayoutInflater.from(context).inflate(settingLayoutId, null);
		int bgId = context.getResources().getIdentifier("bg_p", "drawable", context.getPackageName());
		settingView.setBackgroundResource(bgId);
		// Asks the system to hide the navigation bar while the panel's view is shown.
		settingView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		int versionId = context.getResources().getIdentifier("show_sdk_version", "id", context.getPackageName());
		versionView = settingView.findViewById(versionId);
		// Shows the stored version up to its first underscore: "3.2_release" shows "3.2"; with no
		// stored value the text is "null".
		String version = prefs.getString("Version", "null").split("_")[0];
		if (versionView != null) {
			versionView.setText(version);
		}
		int closeBtnId = context.getResources().getIdentifier("closeBtn", "id", context.getPackageName());
		closeButton = settingView.findViewById(closeBtnId);
		if (closeButton != null) {
			closeButton.setOnClickListener(this::closePanel);
		}
		int btnPrivacyId = context.getResources().getIdentifier("btnPrivacy", "id", context.getPackageName());
		// The result is used without a null check, so the panel layout must contain a view named
		// btnPrivacy.
		settingView.findViewById(btnPrivacyId).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(getPrivacyUri());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			}
		});
		// Buttons are listed in a fixed order (account, order, service, fans), each only when its
		// preference is exactly the string "1".
		List<String> buttonNames = new ArrayList<>();
		if (prefs.getString("Float_Acc", "").equals("1")) buttonNames.add("show_accountmanager_button");
		if (prefs.getString("Float_Order", "").equals("1")) buttonNames.add("show_orderrecords_button");
		if (prefs.getString("Float_Service", "").equals("1")) buttonNames.add("show_service_button");
		if (prefs.getString("Float_Fans", "").equals("1")) buttonNames.add("show_fanspage_button");
		String[] buttonNamesArray = buttonNames.toArray(new String[buttonNames.size()]);
		int defaultRowCount = 4;
		buttonContainer = settingView.findViewById(buttonContainerId);
		buttonContainer.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f );

		// Row margins depend on button count and orientation; most are raw pixels, the
		// three-button landscape case uses 110dp, and one or two buttons keep no margins.
		if (buttonNamesArray.length == 4 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
			rowParams.setMargins(24, 12, 24, 48);
		} else if (buttonNamesArray.length == 3 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
			rowParams.setMargins(dpToPx(110), 0, dpToPx(110), 0);
		} else if (buttonNamesArray.length == 4 && orientation == Configuration.ORIENTATION_PORTRAIT) {
			rowParams.setMargins(8, 12, 8, 12);
		} else if (buttonNamesArray.length == 3 && orientation == Configuration.ORIENTATION_PORTRAIT) {
			rowParams.setMargins(8, 20, 8, 20);
		}
		// Always four slots; the unused ones are hidden
		for (int i = 0; i < defaultRowCount; i++) {
			ImageButton imageButton = new ImageButton(context);
			if (buttonNamesArray.length > i) {
				// Slot i gets id i+1 and the matching field keeps it: with only account and
				// service enabled, accountButtonId is 1, serviceButtonId is 2, and slots 3 and 4
				// are hidden.
				imageButton.setId(i + 1);
				if (buttonNamesArray[i].equals("show_accountmanager_button")) accountButtonId = imageButton.getId();
				if (buttonNamesArray[i].equals("show_orderrecords_button")) orderButtonId = imageButton.getId();
				if (buttonNamesArray[i].equals("show_service_button")) serviceButtonId = imageButton.getId();
				if (buttonNamesArray[i].equals("show_fanspage_button")) fansButtonId = imageButton.getId();
			} else {
				// Hidden slots still get ids 3 and 4 and so on, and GONE removes them from the
				// layout entirely.
				imageButton.setId(i + 1);
				imageButton.setVisibility(View.GONE);
			}
			// Every slot starts with weight 1 to share the row; the visible buttons swap in
			// innerParams below.
			buttonContainer.addView(imageButton, rowParams);
		}
		LinearLayout.LayoutParams innerParams = null;
		// Landscape buttons wrap their content with 12dp side margins and no weight; portrait
		// buttons share the row by weight 1 with pixel margins.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			innerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			innerParams.setMargins(dpToPx(12), 0, dpToPx(12), 0);
		} else {
			innerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			innerParams.setMargins(10, 32, 10, 32);
		}
		// An id of 0 means the account button was not enabled, so it is not styled or wired.
		if (accountButtonId != 0) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				ImageButton accountButton = settingView.findViewById(accountButtonId);
				int iconId = context.getResources().getIdentifier("button_accountinformation", "drawable", context.getPackageName());
				accountButton.setImageResource(iconId);
				accountButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
				accountButton.setAdjustViewBounds(true);
				accountButton.setPadding(0, 0, 0, 0);
				accountButton.setLayoutParams(innerParams);
				// Landscape uses the drawable without the "_p" suffix and zero padding; the
				// portrait branch uses the "_p" drawable, a transparent background and 4px
				// padding.
				accountButton.setOnClickListener(this::openAccount);
			} else {
				ImageButton accountButton = settingView.findViewById(accountButtonId);
				int iconId = context.getResources().getIdentifier("button_accountinformation_p", "drawable", context.getPackageName());
				accountButton.setImageResource(iconId);
				accountButton.setBackgroundColor(Color.TRANSPARENT);
				accountButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
				accountButton.setAdjustViewBounds(true);
				accountButton.setPadding(4, 4, 4, 4);
				accountButton.setLayoutParams(innerParams);
				accountButton.setOnClickListener(this::openAccountPortrait);
			}
		}
		// Wired only when the order button was enabled, with the same landscape and portrait
		// styling split.
		if (orderButtonId != 0) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				ImageButton orderButton = settingView.findViewById(orderButtonId);
				int orderIconId = context.getResources().getIdentifier("button_purchasedinformation", "drawable", context.getPackageName());
				orderButton.setImageResource(orderIconId);
				orderButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
				orderButton.setAdjustViewBounds(true);
				orderButton.setPadding(0, 0, 0, 0);
				orderButton.setLayoutParams(innerParams);
				orderButton.setOnClickListener(this::openOrderRecords);
			} else {
				ImageButton orderButton = settingView.findViewById(orderButtonId);
				int orderIconId = context.getResources().getIdentifier("button_purchasedinformation_p", "drawable", context.getPackageName());
				orderButton.setImageResource(orderIconId);
				orderButton.setBackgroundColor(Color.TRANSPARENT);
				orderButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
				orderButton.setAdjustViewBounds(true);
				orderButton.setPadding(4, 4, 4, 4);
				orderButton.setLayoutParams(innerParams);
				orderButton.setOnClickListener(this::openOrderRecordsPortrait);
			}
		}
		if (serviceButtonId != 0)
		{
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				ImageButton serviceButton = settingView.findViewById(serviceButtonId);
				// The service badge appears only when a message is waiting; openService hides it
				// once the screen is opened.
				if (prefs.getBoolean("hasMessage", false)) {
					serviceBadge = new BadgeView(context, serviceButton);
					serviceBadge.setText("1");
					serviceBadge.setBadgeMargin(10);
					serviceBadge.show();
				}
				int serviceIconId = context.getResources().getIdentifier("button_serviceinformation", "drawable", context.getPackageName());
				serviceButton.setImageResource(serviceIconId);
				serviceButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
				serviceButton.setAdjustViewBounds(true);
				serviceButton.setPadding(0, 0, 0, 0);
				serviceButton.setLayoutParams(innerParams);
				serviceButton.setOnClickListener(this::openService);
			}else{
				ImageButton serviceButton = settingView.findViewById(serviceButtonId);
				if (prefs.getBoolean("hasMessage", false)) {
					serviceBadge = new BadgeView(context, serviceButton);
					serviceBadge.setText("1");
					serviceBadge.setBadgeMargin(10);
					serviceBadge.show();
				}
				int serviceIconId =  context.getResources().getIdentifier("button_serviceinformation_p", "drawable", context.getPackageName());
				serviceButton.setImageResource(serviceIconId);
				serviceButton.setBackgroundColor(Color.TRANSPARENT);
				serviceButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
				serviceButton.setAdjustViewBounds(true);
				serviceButton.setPadding(4, 4, 4, 4);
				serviceButton.setLayoutParams(innerParams);
				serviceButton.setOnClickListener(this::openServicePortrait);
			}
		}
		// Wired only when the fan-page button was enabled; landscape and portrait get separate
		// listeners.
		if (fansButtonId != 0) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				ImageButton fansButton = settingView.findViewById(fansButtonId);
				int fansIconId = context.getResources().getIdentifier("button_fansinformation", "drawable", context.getPackageName());
				fansButton.setImageResource(fansIconId);
				fansButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
				fansButton.setAdjustViewBounds(true);
				fansButton.setPadding(0, 0, 0, 0);
				fansButton.setLayoutParams(innerParams);
				fansButton.setOnClickListener(this::openFansPageLandscape);
			} else {
				ImageButton fansButton = settingView.findViewById(fansButtonId);
				int fansIconId = context.getResources().getIdentifier("button_fansinformation_p", "drawable", context.getPackageName());
				fansButton.setImageResource(fansIconId);
				fansButton.setBackgroundColor(Color.TRANSPARENT);
				fansButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
				fansButton.setAdjustViewBounds(true);
				fansButton.setPadding(4, 4, 4, 4);
				fansButton.setLayoutParams(innerParams);
				fansButton.setOnClickListener(this::openFansPage);
			}
		}
	}

}
