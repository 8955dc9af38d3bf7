/*
 * Turns a push data map into a tray notification. The notification's tap intent carries every data
 * entry plus a random notification id. From API 31 the tap goes to StNotificationClickActivity,
 * and below that to StNotificationOpenReceiver. Either way it is wrapped in an immutable
 * PendingIntent whose request code is that same id. Title and text come from the map's "title" and
 * "body" keys, and from API 26 the channel is created on each call before building.
 */
package com.pridalor.capacitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/** Posts a push message's title and body as a tray notification whose tap reports the click. */
public final class StPushNotifier {

    /**
     * One channel for every notification posted here; creating it again with the same id does not
     * add a second channel.
     */
    private static final String CHANNEL_ID = "pridalor_push";

    private StPushNotifier() {}

    public static void showFromData(Context ctx, Map<String, String> data) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification manager the push is dropped silently.
        if (nm == null) return;
        // Never 0: StNotificationOpenReceiver reads 0 as "no id".
        int id = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);

        // From API 31 a notification tap may not start an activity through a receiver, so it
        // opens the no-UI activity instead.
        boolean viaActivity = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        Intent tap = viaActivity
                ? new Intent(ctx, StNotificationClickActivity.class).setAction(StNotificationClickActivity.ACTION)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                : new Intent(ctx, StNotificationOpenReceiver.class).setAction(StNotificationOpenReceiver.ACTION_OPEN);
        // Every data key is copied so the click handler sees the same hash, targetUrl and
        // openInApp values the push carried.
        for (Map.Entry<String, String> e : data.entrySet()) tap.putExtra(e.getKey(), e.getValue());
        tap.putExtra(StNotificationOpenReceiver.EXTRA_NOTIF_ID, id);
        // The id doubles as request code, so each notification keeps its own PendingIntent; a
        // shared code would let FLAG_UPDATE_CURRENT overwrite the extras of an earlier
        // notification still in the tray.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pending = viaActivity
                ? PendingIntent.getActivity(ctx, id, tap, flags)
                : PendingIntent.getBroadcast(ctx, id, tap, flags);

        Notification.Builder b;
        // Before API 26 there are no channels, so the channel-less builder is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT));
            b = new Notification.Builder(ctx, CHANNEL_ID);
        } else {
            b = new Notification.Builder(ctx);
        }
        // 0 means the application declares no icon; the platform default keeps the notification
        // from lacking a small icon.
        int icon = ctx.getApplicationInfo().icon;
        b.setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_def_app_icon)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setAutoCancel(true)
                .setContentIntent(pending);
        // Posted under the same id the tap intent carries, so the click handler can cancel exactly
        // this notification.
        nm.notify(id, b.build());
    }
}
