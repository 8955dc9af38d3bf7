/*
 * Sends a notification's target url either to an external ACTION_VIEW activity or into the WebView
 * of the app's own activity. For in-app opens it asks SessionTracker for a live activity and loads
 * the url there on the UI thread. Without a live activity it starts the launcher activity with the
 * url in the "st_in_app_url" extra. bringAppForward shares the same launch intent lookup, which
 * yields null when the package has no launcher activity.
 */
package com.pridalor.capacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Locale;

/** Opens notification targets: in the system browser, or in the app's own web view. */
public final class StUrlOpen {

    private static final String TAG = "PridalorUrl";

    private StUrlOpen() {}

    /** "true", "1" and "yes", in any case, are true; anything else, null included, is false. */
    public static boolean flagTruthy(String v) {
        if (v == null) return false;
        String s = v.trim().toLowerCase(Locale.ROOT);
        // For example, " Yes " trims and lowercases to "yes" and is true; "2" or "on" are false.
        return s.equals("true") || s.equals("1") || s.equals("yes");
    }

    public static void open(Context ctx, String url, boolean openInApp) {
        if (!openInApp) {
            // NEW_TASK is needed because ctx may be a service or receiver context; if no app can
            // view the url, startActivity throws ActivityNotFoundException to the caller.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(view);
            return;
        }
        Activity live = SessionTracker.getInstance().findLiveActivity();
        if (live != null) {
            loadInBridge(live, url);
            return;
        }
        // No activity yet: the launch intent carries the url, which SessionTracker.checkActivityIntent
        // loads once the app's activity resumes.
        Intent launch = launchIntent(ctx);
        // Without a launcher activity the url is dropped after the warning launchIntent logs.
        if (launch == null) return;
        ctx.startActivity(launch.putExtra("st_in_app_url", url));
    }

    /** Loads the url on the UI thread in the WebView the activity shows (Capacitor's bridge). */
    public static void loadInBridge(final Activity activity, final String url) {
        // View lookup and loadUrl must run on the main thread; this method returns before the load
        // happens.
        activity.runOnUiThread(() -> {
            // Searches the whole window from its decor view and uses the first WebView found.
            WebView web = findWebView(activity.getWindow().getDecorView());
            if (web != null) {
                web.loadUrl(url);
            } else {
                Log.w(TAG, "no web view to load " + url);
            }
        });
    }

    public static void bringAppForward(Context ctx) {
        Intent launch = launchIntent(ctx);
        if (launch != null) ctx.startActivity(launch);
    }

    private static Intent launchIntent(Context ctx) {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (launch == null) {
            Log.w(TAG, "no launch intent for " + ctx.getPackageName());
            return null;
        }
        // NEW_TASK lets callers start the launcher from a non-activity context.
        return launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Depth-first, children in index order; returns null for a tree with no WebView.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
