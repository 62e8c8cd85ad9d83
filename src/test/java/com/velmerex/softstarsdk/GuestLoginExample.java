package com.velmerex.softstarsdk;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

/**
 * The start: plays Unity's part. The game opens the SDK's login screen, the player agrees to the
 * terms, signs in as a guest and confirms the new account (SdkTestBase.guestLogin, through the
 * real screens); then every message Unity got is printed.
 */
public class GuestLoginExample extends SdkTestBase {
    @Test
    public void signInAsGuestAndPrintMessages() {
        guestLogin();
        System.out.println("Messages Unity received:");
        // The list is read only under its own lock, as everywhere in these tests.
        synchronized (UnityPlayer.messages) { UnityPlayer.messages.forEach(m -> System.out.println("  " + m)); }
    }
}
