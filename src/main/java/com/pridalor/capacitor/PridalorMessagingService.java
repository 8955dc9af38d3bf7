/*
 * Handles each incoming Firebase Cloud Messaging message in four steps. It copies the data payload
 * into a mutable map and fills a missing title and body from the notification part. When a hash is
 * present it queues a received delivery report and records receive influence. It passes the map to
 * StPushNotifier.showFromData only while SessionTracker says the app is not in the foreground, and
 * it always forwards the original RemoteMessage to Capacitor's PushNotificationsPlugin by
 * reflection. New tokens are forwarded the same way, and a failure in reporting or forwarding is
 * logged without stopping the later steps.
 */
package com.pridalor.capacitor;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * FCM receipt reporting, then tray via StPushNotifier when backgrounded, then forward to
 * Capacitor PushNotificationsPlugin. Merges data + notification fields.
 */
public final class PridalorMessagingService extends FirebaseMessagingService {

    private static final String TAG = "PridalorFCM";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        // The data map is copied so title and body can be added without changing the message's own
        // map; a null data map becomes an empty one.
        Map<String, String> map = data == null ? new HashMap<String, String>() : new HashMap<String, String>(data);

        RemoteMessage.Notification n = message.getNotification();
        if (n != null) {
            // Data keys win: a title or body already in the data payload is not overwritten by the
            // notification part.
            if (!map.containsKey("title") && n.getTitle() != null) {
                map.put("title", n.getTitle());
            }
            if (!map.containsKey("body") && n.getBody() != null) {
                map.put("body", n.getBody());
            }
        }

        // Errors from queuing or writing preferences are caught here, so the tray and Capacitor
        // steps still run.
        try {
            // Delivery hash is read from the top-level data keys
            String hash = first(map, "hash", "delivery_hash", "notificationId");
            // The hash is the first non-blank value found in key order, trimmed by first; a blank
            // or missing value under all three keys skips both reports.
            if (hash != null && !hash.isEmpty()) {
                StOperationRepo.getInstance().putDelivery(getApplicationContext(), hash, true, false);
                StPrefs.setInfluenceReceive(getApplicationContext(), hash);
            }
        } catch (Exception e) {
            Log.w(TAG, "receipt report: " + e.getMessage());
        }

        // Tray notification only when the app is in the background.
        if (!SessionTracker.getInstance().isInForeground()) {
            StPushNotifier.showFromData(getApplicationContext(), map);
        } else {
            Log.d(TAG, "foreground \u2014 skip tray, forward to Capacitor JS");
        }

        // Then hand the message to Capacitor's PushNotificationsPlugin
        forwardToCapacitor(message);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        try {
            // The plugin class is looked up by name, so the service still runs when it is absent;
            // a missing class or static method is logged at debug level and the token is simply
            // not forwarded.
            Class<?> pn = Class.forName("com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin");
            Method m = pn.getMethod("onNewToken", String.class);
            m.invoke(null, token);
        } catch (Exception e) {
            Log.d(TAG, "Capacitor onNewToken forward skipped: " + e.getMessage());
        }
    }

    private void forwardToCapacitor(RemoteMessage message) {
        try {
            Class<?> pn = Class.forName("com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin");
            Method m = pn.getMethod("sendRemoteMessage", RemoteMessage.class);
            m.invoke(null, message);
        } catch (Exception e) {
            Log.d(TAG, "Capacitor sendRemoteMessage forward skipped: " + e.getMessage());
        }
    }

    /**
     * Returns the first non-blank value in key order, trimmed, or null when none exists; e.g. hash
     * "  " and delivery_hash " abc " yield "abc".
     */
    private static String first(Map<String, String> m, String... keys) {
        if (m == null) return null;
        for (String k : keys) {
            String v = m.get(k);
            if (v != null && !v.trim().isEmpty()) return v.trim();
        }
        return null;
    }
}
