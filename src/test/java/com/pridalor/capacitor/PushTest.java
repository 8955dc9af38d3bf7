/*
 * Simulates incoming FCM messages through PridalorMessagingService and taps on the resulting
 * notifications. Each test checks delivery reports, tray notifications, influence, and which
 * activity or url is opened. Before each test the library is configured, the app started and
 * HostActivity registered as launcher so launch intents resolve. Taps are replayed in three ways:
 * from the intent saved in a notification's PendingIntent, by sending the open broadcast, or by
 * starting HostActivity with tap extras.
 */
package com.pridalor.capacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/** Jobs 14 to 17: pushes from FCM, taps on the tray notification, taps reaching a running app. */
public class PushTest extends HostTest {
    private NotificationManager notifications;

    @Before
    public void launch() throws Exception {
        configure();
        startApp();
        notifications = app.getSystemService(NotificationManager.class);
        // The app's launcher activity, which bringAppForward and in-app opens start.
        ComponentName launcher = new ComponentName(app, HostActivity.class);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Without a MAIN/LAUNCHER filter the package has no launch intent, and in-app opens and
        // bringAppForward would start nothing.
        pm.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, main);
    }

    private static RemoteMessage message(String... keyValues) {
        Bundle b = new Bundle();
        // Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(b);
    }

    private static String webViewUrl(HostActivity a) {
        // Takes the first child of the content frame, which is where HostActivity puts its
        // WebView.
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void pushInBackgroundReportsReceiptShowsTrayAndForwardsToCapacitor() throws Exception {
        RemoteMessage m = message("hash", "h1", "body", "data body", "gcm.n.e", "1", "gcm.n.title", "T",
                "gcm.n.body", "notification body");
        // The expected tray shows the data "body" rather than "gcm.n.body", so the data key wins
        // for the text.
        Robolectric.setupService(PridalorMessagingService.class).onMessageReceived(m);
        assertEquals("{\"received\":true}", take("/api/sdk/notifications/h1").getBody().readUtf8());
        // A receipt sets the receive influence, so h1 is active without any click.
        assertEquals("h1", StPrefs.activeInfluenceHash(app));
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("T", shadowOf(shown.get(0)).getContentTitle());
        assertEquals("data body", shadowOf(shown.get(0)).getContentText());
        // The same message object is passed on to Capacitor's push plugin.
        assertSame(m, PushNotificationsPlugin.lastMessage);
    }

    @Test
    public void pushInForegroundShowsNoTrayAndFallsBackToDeliveryHash() throws Exception {
        startActivity();
        Robolectric.setupService(PridalorMessagingService.class).onMessageReceived(
                message("hash", " ", "delivery_hash", " d1", "title", "T"));
        assertEquals("{\"received\":true}", take("/api/sdk/notifications/d1").getBody().readUtf8());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void newTokenIsHandedToCapacitor() {
        Robolectric.setupService(PridalorMessagingService.class).onNewToken("token-1");
        assertEquals("token-1", PushNotificationsPlugin.lastToken);
    }

    @Test
    public void trayTapReportsClickAndOpensTargetInTheApp() throws Exception {
        Robolectric.setupService(PridalorMessagingService.class).onMessageReceived(message("hash", "h1", "title", "T",
                "targetUrl", "https://example.com/p", "openInApp", "1"));
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        // The intent the notification would deliver on tap, replayed here by creating the click
        // activity with it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The click activity finishes during onCreate, so no screen is shown.
        assertTrue(Robolectric.buildActivity(StNotificationClickActivity.class, tap).create().get().isFinishing());
        // The first request for h1 is the receipt, the second the click report.
        take("/api/sdk/notifications/h1");
        JSONObject click = body(take("/api/sdk/notifications/h1"));
        assertTrue(click.getBoolean("received") && click.getBoolean("clicked"));
        // No activity is live: the app starts and loads the target in its web view.
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(HostActivity.class.getName(), launch.getComponent().getClassName());
        // Running that launch intent through setup lets the session tracker load the url into the
        // new activity's WebView.
        HostActivity host = Robolectric.buildActivity(HostActivity.class, launch).setup().get();
        assertEquals("https://example.com/p", webViewUrl(host));
    }

    @Test
    public void openBroadcastReportsClickCancelsNotificationAndBringsAppForward() throws Exception {
        // Id 7 matches st_notif_id in the broadcast, so the receiver can cancel this notification.
        notifications.notify(7, new Notification());
        app.sendBroadcast(new Intent(StNotificationOpenReceiver.ACTION_OPEN).setPackage(app.getPackageName())
                .putExtra("delivery_hash", "d1").putExtra("st_notif_id", 7).putExtra("targetUrl", "app://home"));
        // The broadcast is delivered on the main looper, which must be idled before checking its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(body(take("/api/sdk/notifications/d1")).getBoolean("clicked"));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        Intent forward = shadowOf(app).getNextStartedActivity();
        // The activity started is the app's launch intent, not a view of the target url.
        assertEquals(Intent.ACTION_MAIN, forward.getAction());
        assertEquals(HostActivity.class.getName(), forward.getComponent().getClassName());
    }

    @Test
    public void tapReachingRunningAppLoadsInAppUrlOrOpensTarget() throws Exception {
        // A tap reaching a new activity directly: its extras are reported as a click, and
        // st_in_app_url is loaded into its WebView.
        Intent tap = new Intent(app, HostActivity.class).putExtra("hash", "h2")
                .putExtra("st_in_app_url", "https://example.com/iam");
        HostActivity host = Robolectric.buildActivity(HostActivity.class, tap).setup().get();
        assertTrue(body(take("/api/sdk/notifications/h2")).getBoolean("clicked"));
        assertEquals("https://example.com/iam", webViewUrl(host));

        PridalorSessionPlugin plugin = loadPlugin(host);
        // With a targetUrl and no openInApp, a new intent opens the target externally through
        // ACTION_VIEW.
        plugin.handleOnNewIntent(new Intent().putExtra("hash", "h3").putExtra("targetUrl", "https://example.com/t"));
        assertTrue(body(take("/api/sdk/notifications/h3")).getBoolean("clicked"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.com/t", view.getAction() + " " + view.getDataString());
    }
}
