/*
 * Starts a Robolectric game activity, then posts the wrapper's two calls from a HandlerThread
 * named UnityMain. Each callback is recorded together with the name of the thread it ran on. The
 * test thread idles the main looper until both callbacks are heard, then checks their thread and
 * values.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Plays Unity's engine: it calls the wrapper from its own looper thread; the Play Store is not here. */
@RunWith(RobolectricTestRunner.class)
public class AssetPackManagerWrapperTest {
    /**
     * Written from callback threads while the test thread reads its size, hence a thread-safe
     * list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private Activity game;
    private d packs;

    @Before
    public void start() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        packs = AssetPackManagerWrapper.getInstance2(game);
    }

    /**
     * Each round runs pending main-looper tasks, then sleeps 20 ms so work on other threads can
     * move on.
     */
    private void idleFor(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Status query and download request reach Unity's callbacks on Unity's thread with Play Core's answer. */
    @Test
    public void answersReachUnityOnItsThread() throws Exception {
        // The same object must come back for the activity and for its application context.
        assertSame(packs, AssetPackManagerWrapper.getInstance2(game.getApplicationContext()));
        HandlerThread unityMain = new HandlerThread("UnityMain");
        unityMain.start();
        // Both calls are posted from UnityMain, so the thread name recorded in each callback shows
        // where the answer was delivered.
        new Handler(unityMain.getLooper()).post(() -> {
            packs.a(new String[]{"level1", "level2"}, (IAssetPackManagerStatusQueryCallback) (total, names, statuses, errors) ->
                    heard.add(Thread.currentThread().getName() + " status " + total + Arrays.toString(names) + Arrays.toString(statuses) + Arrays.toString(errors)));
            packs.a(new String[]{"level1"}, (IAssetPackManagerDownloadStatusCallback) (name, status, total, done, percent, error) ->
                    heard.add(Thread.currentThread().getName() + " download " + name + " " + status + " " + total + " " + done + " " + percent + " " + error));
        });
        // Waits at most 200 rounds, about 4 seconds of sleep, for both callbacks.
        for (int i = 0; i < 200 && heard.size() < 2; i++) idleFor(1);
        // quitSafely lets already posted messages finish before the thread stops.
        unityMain.quitSafely();
        // Play Core 1.9.0's RuntimeExecutionException reports every failure as -100 (INTERNAL_ERROR).
        assertEquals(Arrays.asList("UnityMain status 0[level1, level2][0, 0][-100, -100]",
                "UnityMain download level1 0 0 0 0 -100"), heard);
    }
}
