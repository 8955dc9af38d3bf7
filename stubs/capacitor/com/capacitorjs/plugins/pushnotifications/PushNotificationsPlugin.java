// Stand-in for Capacitor's push notifications plugin: the two static members that
// PridalorMessagingService looks up by reflection, keeping what they were handed for the host
// side to read.
package com.capacitorjs.plugins.pushnotifications;

import com.google.firebase.messaging.RemoteMessage;

public class PushNotificationsPlugin {
    public static volatile String lastToken;
    public static volatile RemoteMessage lastMessage;

    public static void onNewToken(String token) {
        // Only stores the token, whereas Capacitor's plugin hands it to its loaded instance to
        // report to JS.
        lastToken = token;
    }

    public static void sendRemoteMessage(RemoteMessage message) {
        lastMessage = message;
    }
}
