/*
 * Registers a listener, at most once per process after a success, that calls
 * StOperationRepo.drainAsync when connectivity changes, so operations queued while offline are
 * sent. On Android N and above it uses a default-network callback that fires in onAvailable. On
 * older versions it registers a receiver for CONNECTIVITY_ACTION, which fires on any connectivity
 * change, including loss of the network.
 */
package com.pridalor.capacitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.util.Log;

/** Drain queued ST operations whenever network returns. */
public final class StConnectivity {

    private static final String TAG = "PridalorNet";
    /**
     * Set only after registration succeeds, so a failed attempt can be retried by a later call; it
     * is read and written under the class lock of register.
     */
    private static boolean registered;

    private StConnectivity() {}

    public static synchronized void register(Context context) {
        if (registered || context == null) return;
        // The listeners keep the application context, so the caller's context is not held for the
        // life of the process.
        final Context app = context.getApplicationContext();
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        Log.d(TAG, "network available \u2014 drain");
                        StOperationRepo.getInstance().drainAsync(app);
                    }
                });
            } else {
                @SuppressWarnings("deprecation")
                IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                app.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctx, Intent intent) {
                        // This path also fires when the network is lost. The drain it starts then
                        // sees failed requests and handles them through the repo's retry backoff.
                        StOperationRepo.getInstance().drainAsync(app);
                    }
                }, filter);
            }
            registered = true;
        } catch (Exception e) {
            Log.w(TAG, "register failed: " + e.getMessage());
        }
    }
}
