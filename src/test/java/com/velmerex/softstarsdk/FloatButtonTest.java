/*
 * Exercises the floating icon and its panel after createEasyTouchView. The icon lives in a window
 * of the shadow window manager, touches are dispatched straight to its view, and a popup panel
 * replaces the icon while open. Which panel buttons appear depends on four Float_ string flags in
 * the Preference store. Each button starts its own activity with extras such as the kit's server
 * id, character name and game id. A short move counts as a tap, and a longer drag docks the icon
 * to an edge chosen by where it is released. The settings screen maps a seek bar to the panel's
 * background alpha.
 */
package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import app.floating.FloatButton;

public class FloatButtonTest extends SdkTestBase {
    private SharedPreferences prefs() {
        return app.getSharedPreferences("Preference", 0);
    }

    /**
     * Writes the four panel flags in panel order; only "1" turns a button on.
     */
    private void flags(String acc, String order, String service, String fans) {
        prefs().edit().putString("Float_Acc", acc).putString("Float_Order", order).putString("Float_Service", service)
                .putString("Float_Fans", fans).apply();
    }

    /**
     * True while the icon view is attached to the window manager, that is, while it is not swapped
     * out for the panel.
     */
    private static boolean inWindow(FloatButton fb) {
        return ((ShadowWindowManagerImpl) Shadow.extract(fb.windowManager)).getViews().contains(fb.floatView);
    }

    /** A finger put down at the screen's corner (the icon's own top-left), moved to (x, y) and lifted there. */
    private void drag(FloatButton fb, int x, int y) {
        touch(fb, MotionEvent.ACTION_DOWN, 0, 0);
        touch(fb, MotionEvent.ACTION_MOVE, x, y);
        touch(fb, MotionEvent.ACTION_UP, x, y);
    }

    private void touch(FloatButton fb, int action, int x, int y) {
        // Coordinates are raw; since drag presses at 0,0, a release at x,y is a move of x,y.
        fb.floatView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private View panelButton(FloatButton fb, int index) {
        // Panel buttons carry ids 1 to 4, so index i maps to id i + 1.
        return fb.buttonContainer.findViewById(index + 1);
    }

    /** After a login the icon window is up; a drag docks it, a tap opens the panel, closing puts it back. */
    @Test
    public void iconDragsTapsAndCloses() {
        guestLogin();
        kit.createEasyTouchView();
        FloatButton fb = kit.easyTouchView;
        assertTrue(inWindow(fb));

        // A release at 3/4 width and 5/8 height is in the middle band, right half, so the icon
        // docks at x = screenWidth and keeps its y.
        drag(fb, fb.screenWidth * 3 / 4, fb.screenHeight * 5 / 8);
        assertEquals(fb.screenWidth, fb.layoutParams.x);
        assertEquals(fb.screenHeight * 5 / 8, fb.layoutParams.y);

        // A down and up at the same point is a tap: the icon leaves the window and the panel
        // shows.
        touch(fb, MotionEvent.ACTION_DOWN, 5, 5);
        touch(fb, MotionEvent.ACTION_UP, 5, 5);
        assertFalse(inWindow(fb));
        assertTrue(fb.popupWindow.isShowing());
        assertEquals("Ver:4.0.13", ((TextView) fb.versionView).getText().toString());
        for (int i = 0; i < 4; i++) assertEquals(View.VISIBLE, panelButton(fb, i).getVisibility());

        assertTrue(fb.closeButton.performClick());
        assertFalse(fb.popupWindow.isShowing());
        assertTrue(inWindow(fb));
        // settle lets the window manager apply the restored position. The view root's own
        // attributes must then match layoutParams, which shows the docked spot survived the panel.
        settle();
        WindowManager.LayoutParams window = ReflectionHelpers.getField(
                ReflectionHelpers.callInstanceMethod(fb.floatView, "getViewRootImpl"), "mWindowAttributes");
        assertEquals(fb.screenWidth, window.x);
        assertEquals(fb.screenHeight * 5 / 8, window.y);
        assertEquals(window.x + "," + window.y, fb.layoutParams.x + "," + fb.layoutParams.y);

        touch(fb, MotionEvent.ACTION_DOWN, 5, 5);
        touch(fb, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(fb.closeButton.performClick());
        // hide makes the icon GONE and show brings it back. The timer is set while the icon is
        // shown, and closeEasyTouchView clears it along with the kit's reference.
        kit.hideEasyTouchView();
        assertEquals(View.GONE, fb.floatView.getVisibility());
        kit.showEasyTouchView();
        assertEquals(View.VISIBLE, fb.floatView.getVisibility());
        assertTrue(fb.timer != null);
        View icon = fb.floatView;
        kit.closeEasyTouchView();
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(fb.windowManager)).getViews().contains(icon));
        assertNull(fb.timer);
        assertNull(kit.easyTouchView);
    }

    /** Each panel button opens its screen with its extras and hides the icon; opening service clears its badge. */
    @Test
    public void panelButtonsOpenTheirScreens() {
        flags("1", "1", "1", "1");
        // With hasMessage true, both badges are shown: one beside the icon and one beside the
        // service button at index 2.
        prefs().edit().putBoolean("hasMessage", true).apply();
        kit.setServerID("2");
        kit.setChaname("勇者");
        kit.createEasyTouchView();
        FloatButton fb = kit.easyTouchView;
        assertTrue(fb.badge.shown);
        assertTrue(((ViewGroup) fb.badge.getParent()).indexOfChild(fb.iconView) >= 0);
        assertTrue(fb.serviceBadge.shown);
        assertTrue(((ViewGroup) fb.serviceBadge.getParent()).indexOfChild(panelButton(fb, 2)) >= 0);

        String[] screens = {AccountManager.class.getName(), OrderRecords.class.getName(), sdk_service.class.getName(),
                NewsPage.class.getName()};
        Intent[] opened = new Intent[4];
        for (int i = 0; i < 4; i++) {
            // Each round shows the icon again, because opening a screen leaves it INVISIBLE though
            // still in the window.
            kit.showEasyTouchView();
            touch(fb, MotionEvent.ACTION_DOWN, 5, 5);
            touch(fb, MotionEvent.ACTION_UP, 5, 5);
            settle();
            assertTrue(fb.popupWindow.isShowing());
            assertTrue(panelButton(fb, i).performClick());
            opened[i] = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i], opened[i].getComponent().getClassName());
            assertEquals(View.INVISIBLE, fb.floatView.getVisibility());
            assertTrue(inWindow(fb));
            // The service badge stays for rounds 0 and 1 and is gone from round 2 on, once the
            // service screen has opened.
            assertEquals(i < 2, fb.serviceBadge.shown);
        }
        assertFalse(fb.badge.shown);
        assertEquals("TST", opened[1].getStringExtra("GAME_ID"));
        assertEquals("TST", opened[2].getStringExtra("GAME_ID"));
        assertEquals("2", opened[2].getStringExtra("server_id"));
        assertEquals("勇者", opened[2].getStringExtra("chaname"));
        assertEquals("TST", opened[3].getStringExtra("GAME_ID"));
        // The fans screen receives the string fansflag under the key fansflag.
        assertEquals("fansflag", opened[3].getStringExtra("fansflag"));
        kit.closeEasyTouchView();
    }

    /** A button only for a flag "1", in the order account, order, service, fans. */
    @Test
    public void buttonsFollowTheFlags() {
        // With flags 0, 1, empty and 1, order and fans get buttons 1 and 2, while account and
        // service stay 0, meaning no button; only the first two panel slots show.
        flags("0", "1", "", "1");
        kit.createEasyTouchView();
        FloatButton fb = kit.easyTouchView;
        assertEquals(0, fb.accountButtonId);
        assertEquals(1, fb.orderButtonId);
        assertEquals(0, fb.serviceButtonId);
        assertEquals(2, fb.fansButtonId);
        int[] visibility = {View.VISIBLE, View.VISIBLE, View.GONE, View.GONE};
        for (int i = 0; i < 4; i++) assertEquals(visibility[i], panelButton(fb, i).getVisibility());
        kit.closeEasyTouchView();
    }

    /** A release within 20 px of the press is a tap; farther it docks to the nearest edge. */
    @Test
    public void tapVersusDragAndDockEdges() {
        kit.createEasyTouchView();
        FloatButton fb = kit.easyTouchView;
        int w = fb.screenWidth, h = fb.screenHeight;
        // 19 px is within the 20 px tap radius, so the release opens the panel; the icon keeps the
        // moved x of 19 without docking.
        drag(fb, 19, 0);
        assertTrue(fb.popupWindow.isShowing());
        fb.popupWindow.dismiss();
        assertEquals(19, fb.layoutParams.x);

        int[][] cases = {   // release x, y -> docked x, y
                {w / 2, h / 8, w / 2, 0},               // top quarter: top edge
                {w / 4, h * 3 / 8, 0, h * 3 / 8},       // upper middle, left half: left edge
                {w * 3 / 4, h * 3 / 8, w, h * 3 / 8},   // upper middle, right half: right edge
                {w / 4, h * 5 / 8, 0, h * 5 / 8},       // lower middle, left half: left edge
                {w * 3 / 4, h * 15 / 16, w * 3 / 4, h}, // bottom quarter: bottom edge
        };
        for (int[] c : cases) {
            // Each case starts from the corner, so the release point equals the move.
            fb.layoutParams.x = 0;
            fb.layoutParams.y = 0;
            drag(fb, c[0], c[1]);
            assertTrue(inWindow(fb));
            assertEquals("x for " + c[0] + "," + c[1], c[2], fb.layoutParams.x);
            assertEquals("y for " + c[0] + "," + c[1], c[3], fb.layoutParams.y);
        }
        kit.closeEasyTouchView();
    }

    /** The privacy button opens NBJ's and NBK's own pages, else one built from the package name. */
    @Test
    public void privacyUrlByGameId() {
        kit.createEasyTouchView();
        // The privacy button sits in the settings view, not in the activity.
        View privacy = view(kit.easyTouchView.settingView, "btnPrivacy");
        String[][] cases = {{"NBJ", "https://title-one.example/privacy"}, {"NBK", "https://title-two.example/privacy"},
                {"TST", "https://softstarsdk.velmerex.com.tw/privacy"}};
        for (String[] c : cases) {
            // GameID is read from preferences when the button is clicked, so changing it between
            // clicks switches the page.
            prefs().edit().putString("GameID", c[0]).apply();
            assertTrue(privacy.performClick());
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(c[1], intent.getDataString());
        }
        kit.closeEasyTouchView();
    }

    /**
     * Looks up a view by resource name inside the given root.
     */
    private static View view(View root, String id) {
        return root.findViewById(root.getResources().getIdentifier(id, "id", root.getContext().getPackageName()));
    }

    /**
     * Passes a value through ColorDrawable's alpha so the expected value is stored the same way
     * the screen's drawable stores it.
     */
    private static int alpha(int set) {
        ColorDrawable drawable = new ColorDrawable(Color.BLACK);
        drawable.setAlpha(set);
        return drawable.getAlpha();
    }

    /** The seek bar sets the container's background alpha (never below 25) and shows progress/max. */
    @Test
    public void transparencySetting() {
        // The settings screen is started from the unity activity and then fetched with open.
        unity.startActivity(new Intent(unity, TouchViewSetting.class));
        TouchViewSetting setting = open(TouchViewSetting.class);
        SeekBar bar = (SeekBar) view(setting, "seekBar");
        TextView text = (TextView) view(setting, "textView");
        // The bar starts at 65.
        assertEquals("65/100", text.getText().toString());
        // The pairs fit progress p giving p * 255 / 100 truncated, with a floor of 25: 50 gives
        // 127, 100 gives 255, and 9 would give 22, so 9 and 0 both give 25.
        int[][] cases = {{50, 127}, {100, 255}, {9, 25}, {0, 25}};
        for (int[] c : cases) {
            bar.setProgress(c[0]);
            assertEquals(c[0] + "/100", text.getText().toString());
            assertEquals("progress " + c[0], alpha(c[1]), view(setting, "setting").getBackground().getAlpha());
        }
    }
}
