package com.velmerex.softstarsdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.billingclient.api.PlayStore;
import com.facebook.internal.FacebookInitProvider;
import com.koushikdutta.async.http.AsyncHttpClientMiddleware;
import com.squareup.picasso.PicassoProvider;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.velmerex.softstarsdk.server.GameServer;
import com.velmerex.softstarsdk.server.LocalRoute;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Plays Android's and Unity's part around each test: the providers Android would start, the game
 * server stand-in with Ion routed to it, the Unity activity and softstarCoreKit(activity, "TST_G").
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Application app;
    protected GameServer server;
    protected AsyncHttpClientMiddleware route;
    protected UnityPlayerActivity unity;
    protected softstarCoreKit kit;
    private int port;

    @Before
    public void startSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A spinner reports a selection as Android does (once, on layout), not on every setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Android starts manifest providers before any activity. These two are set up by hand
        // before the SDK runs, so the code that relies on them finds them ready.
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The SDK's requests through Ion need this permission granted in the test app.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // The message list is static and outlives a test. Clearing it makes received() and
        // lastMessage() see only this test's messages. It is locked as every reader here locks it.
        synchronized (UnityPlayer.messages) { UnityPlayer.messages.clear(); }
        // PlayStore's products, purchases and answers are static, so each test starts from an
        // empty store.
        PlayStore.reset();
        server = new GameServer();
        // The port is kept so online() can route to the same server after offline().
        route = LocalRoute.install(app, port = server.start());
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        kit = new softstarCoreKit(unity, "TST_G");
        // Drains every start made so far, so the first open() of a test gets the SDK's next screen
        // and not this request.
        while (shadowOf(app).getNextStartedActivity() != null) { } // the notification permission request
    }

    @After
    public void stopServer() {
        LocalRoute.uninstall(app, route);
        server.stop();
    }

    /** No network: Ion asks DNS for the SDK's hosts, which the test JVM cannot resolve, until online(). */
    protected void offline() {
        LocalRoute.uninstall(app, route);
    }

    protected void online() {
        // Replaces route, so stopServer() removes the route installed last.
        route = LocalRoute.install(app, port);
    }

    /** Runs the main looper until cond holds (Ion and billing answer on it), failing after 15 s. */
    protected void waitUntil(String what, BooleanSupplier cond) {
        // Wall-clock deadline. idle() runs what Ion and billing posted, and cond is checked only
        // after that. The sleep gives Ion's own threads time to post more.
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            // An interrupt turns into a test failure instead of being swallowed.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets posted work and Ion's answers in flight settle for a moment. */
    protected void settle() {
        // A fixed 300 ms of idling (about 30 rounds). It is used before asserting that something
        // did not happen, where waitUntil has no condition to wait for.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The next activity the SDK started, created and resumed as Android would; fails if none or another. */
    protected <T extends Activity> T open(Class<T> type) {
        // getNextStartedActivity consumes the intent, so each start can be opened only once and in
        // start order.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " to start, got " + next,
                next != null && next.getComponent() != null && type.getName().equals(next.getComponent().getClassName()));
        // The started intent is passed on, so the activity sees the SDK's extras.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Signs a new guest in through the real login screens (as GuestLoginExample); returns the stand-in's account. */
    protected GameServer.Account guestLogin() {
        kit.sdk_login();
        sdk_login terms = open(sdk_login.class);
        ((CheckBox) view(terms, "agree")).setChecked(true);
        click(terms, "login");
        click(open(sdk_login.class), "btnSDKLogin");
        // The new guest account comes back from the server asynchronously, so the next screen
        // starts only after that answer.
        waitUntil("the new guest account", () -> shadowOf(app).peekNextStartedActivity() != null);
        click(open(InstantLogin.class), "instantConfirm");
        waitUntil("the login to reach Unity", () -> received("LoginEventSuccess"));
        return server.accounts.values().iterator().next();
    }

    protected static View view(Activity activity, String id) {
        // Ids are looked up by name at run time, and getIdentifier gives 0 for a name not in the
        // package.
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    protected static String text(Activity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    protected static String text(Dialog dialog, String id) {
        Context c = dialog.getContext();
        return ((TextView) dialog.findViewById(c.getResources().getIdentifier(id, "id", c.getPackageName()))).getText().toString();
    }

    protected static void click(Activity activity, String id) {
        // performClick returns false when the view has no click listener.
        assertTrue(id + " did not take the click", view(activity, id).performClick());
    }

    protected static String lastMessage() {
        synchronized (UnityPlayer.messages) {
            // null when Unity has received nothing.
            return UnityPlayer.messages.isEmpty() ? null : UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        }
    }

    protected static boolean received(String prefix) {
        synchronized (UnityPlayer.messages) {
            // A prefix match, so "LoginEvent" matches both LoginEventSuccess and LoginEventError.
            return UnityPlayer.messages.stream().anyMatch(m -> m.startsWith("VelmerexSDK/SDKMessage/" + prefix));
        }
    }
}
