/*
 * Receives a notification tap as a broadcast. It reads the hash and URL extras with the same
 * fallbacks as StNotificationClickActivity, records click influence and queues a
 * received-and-clicked delivery report. It then cancels the tapped notification by its id and
 * opens the URL or brings the app forward.
 */
package com.pridalor.capacitor;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Broadcast tap path: reports the click, cancels the notification and opens the target.
 * See also {@link StNotificationClickActivity}.
 */
public final class StNotificationOpenReceiver extends BroadcastReceiver {

    public static final String ACTION_OPEN = "com.pridalor.capacitor.NOTIFICATION_OPEN";
    public static final String EXTRA_HASH = "hash";
    public static final String EXTRA_URL = "targetUrl";
    public static final String EXTRA_OPEN_IN_APP = "openInApp";
    /**
     * Holds the id of the notification to cancel; a missing extra reads as 0, which means no
     * notification is cancelled.
     */
    public static final String EXTRA_NOTIF_ID = "st_notif_id";

    private static final String TAG = "PridalorFCM";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (ctx == null || intent == null) return;
        String hash = intent.getStringExtra(EXTRA_HASH);
        // Only string extras are read here, unlike the activity, which also converts extras of
        // other types.
        if (hash == null || hash.isEmpty()) hash = intent.getStringExtra("delivery_hash");
        String url = intent.getStringExtra(EXTRA_URL);
        if (url == null || url.isEmpty()) url = intent.getStringExtra("action");
        boolean openInApp = StUrlOpen.flagTruthy(intent.getStringExtra(EXTRA_OPEN_IN_APP));
        int notifId = intent.getIntExtra(EXTRA_NOTIF_ID, 0);

        if (hash != null && !hash.isEmpty()) {
            try {
                StPrefs.setInfluenceClick(ctx, hash);
                StOperationRepo.getInstance().putDelivery(ctx, hash, true, true);
            } catch (Exception e) {
                Log.w(TAG, "click report: " + e.getMessage());
            }
        }
        // A failure to cancel is ignored, so the target still opens.
        if (notifId != 0) {
            try {
                NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(notifId);
            } catch (Exception ignored) {
            }
        }
        // Same rule as the activity: only URLs that start with http are opened, and anything else
        // brings the app forward.
        if (url != null && url.startsWith("http")) {
            StUrlOpen.open(ctx, url, openInApp);
        } else {
            StUrlOpen.bringAppForward(ctx);
        }
    }
}
