/*
 * Handles a notification tap and closes itself. From the launching intent or a new intent it reads
 * a delivery hash, a target URL and an openInApp flag. It records click influence and queues a
 * received-and-clicked delivery report, then calls StUrlOpen.open for http targets or
 * StUrlOpen.bringAppForward otherwise. finish runs right after handling in both onCreate and
 * onNewIntent.
 */
package com.pridalor.capacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * In-process notification tap target: reports the click, then opens targetUrl
 * or brings the app forward, and finishes immediately.
 */
public final class StNotificationClickActivity extends Activity {

    private static final String TAG = "PridalorFCM";
    public static final String ACTION = "com.pridalor.OPEN_TARGET";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handle(intent);
        finish();
    }

    private void handle(Intent intent) {
        if (intent == null) return;
        String hash = extra(intent, "hash");
        // The hash falls back to delivery_hash and targetUrl falls back to action, the same keys
        // StNotificationOpenReceiver reads.
        if (hash == null) hash = extra(intent, "delivery_hash");
        String targetUrl = extra(intent, "targetUrl");
        if (targetUrl == null) targetUrl = extra(intent, "action");
        boolean openInApp = StUrlOpen.flagTruthy(extra(intent, "openInApp"));

        if (hash != null && !hash.isEmpty()) {
            try {
                StPrefs.setInfluenceClick(this, hash);
                StOperationRepo.getInstance().putDelivery(this, hash, true, true);
            } catch (Exception e) {
                Log.w(TAG, "click report: " + e.getMessage());
            }
        }

        // startsWith("http") accepts both http and https; any other scheme, or no URL at all,
        // brings the app forward instead.
        if (targetUrl != null && targetUrl.startsWith("http")) {
            StUrlOpen.open(this, targetUrl, openInApp);
        } else {
            StUrlOpen.bringAppForward(this);
        }
    }

    /**
     * Reads a string extra and falls back to an extra of any type converted with String.valueOf,
     * so an Integer extra 5 yields "5". Empty values and the literal text "null" count as absent.
     */
    private static String extra(Intent intent, String key) {
        String v = null;
        try {
            v = intent.getStringExtra(key);
            if (v != null && !v.isEmpty()) return v;
        } catch (Exception ignored) {
        }
        Bundle b = intent.getExtras();
        if (b != null && b.containsKey(key)) {
            Object o = b.get(key);
            if (o == null) return null;
            v = String.valueOf(o);
            if (!v.isEmpty() && !"null".equals(v)) return v;
        }
        return null;
    }
}
