// Stand-in for Unity's engine class com.unity3d.player.UnityPlayer (Unity is not here).
// It holds the activity the engine runs in and takes the messages the plug-in sends to the
// game's C# side: each one is recorded and printed, which is all a test or the example needs.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent to the game, as "object/method/message", oldest first. */
    public static final List<String> messages = new ArrayList<>();

    /**
     * Delivers nothing to any GameObject, unlike Unity.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "/" + method + "/" + message;
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println("UnitySendMessage " + line);
    }
}
