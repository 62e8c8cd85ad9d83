/*
 * Firebase messaging service whose token callback only defers to the base class.
 */
package com.velmerex.softstarsdk;

import com.google.firebase.messaging.FirebaseMessagingService;

public class SDKFirebaseInstanceIDService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }
}
