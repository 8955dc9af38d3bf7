/*
 * Tracks foreground sessions on one shared instance by counting started activities through
 * lifecycle callbacks. When the count goes from zero to one, onFocus opens or resumes a session,
 * cancels any pending end job and starts a heartbeat that reports whole seconds of foreground time
 * through StOperationRepo.putSubscription. When the count returns to zero, onUnfocused banks the
 * elapsed time, saves it through StPrefs and schedules SessionEndWorker, which ends the session
 * after SESSION_FOCUS_TIMEOUT_MS unless the user comes back first. attach must run first so that
 * app is set and the callbacks are registered. Resumed activities also have their notification
 * extras read, to record a click and open a target URL.
 */
package com.pridalor.capacitor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class SessionTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Serves both as the longest gap after which a saved session may still be restored and as the
     * delay before SessionEndWorker ends a session with nothing in the foreground.
     */
    public static final long SESSION_FOCUS_TIMEOUT_MS = 30000;
    private static final String TAG = "PridalorSession";
    /**
     * Started activities, not counting those recreated for a configuration change; above zero
     * means the app is in the foreground.
     */
    private int activityReferences;
    /**
     * Foreground milliseconds not yet reported; flushUsageDelta takes out whole seconds and keeps
     * the remainder here.
     */
    private long activeDurationMs;
    private Application app;
    /**
     * Set when a stopping activity is changing configuration, so its recreated instance's start is
     * not counted again; the next start clears it.
     */
    private boolean changingConfig;
    /**
     * False until the first focus in this process; restoreSessionFocus sets it true so that a
     * saved session carries on instead of being ended.
     */
    private boolean hasFocused;
    private final Runnable heartbeatRunnable;
    /**
     * Wall-clock time of the last focus or flush while time is accruing, or 0 when it is not.
     */
    private long focusTimeMs;
    private static final long USAGE_HEARTBEAT_MS = 30000;
    private static final String WORK_NAME = "pridalor_session_end";
    private static final SessionTracker INSTANCE = new SessionTracker();
    private final AtomicBoolean lifecycleAttached = new AtomicBoolean(false);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let activities that are never stopped still be collected; the set is synchronized
     * because findLiveActivity may iterate it from any thread.
     */
    private final Set<Activity> started = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private boolean sessionValid = false;
    /**
     * Ensures the open ping goes out at most once per session; a restored session sets it true so
     * the ping is not sent again.
     */
    private boolean sessionOpenSent = false;

    private SessionTracker() {
        this.focusTimeMs = 0;
        this.activeDurationMs = 0;
        this.activityReferences = 0;
        this.changingConfig = false;
        // Flushes usage and re-posts itself only while a session is valid and an activity is
        // started, so it stops by itself once the app is in the background.
        this.heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                flushUsageDelta(app, "heartbeat");
                if (sessionValid && activityReferences > 0) {
                    mainHandler.postDelayed(this, USAGE_HEARTBEAT_MS);
                }
            }
        };
    }

    public static SessionTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void attach(Application application) {
        if (application == null) {
            return;
        }
        this.app = application;
        // compareAndSet registers the callbacks once, even when both LifecycleInitializer and
        // configure call attach; later calls only replace app.
        if (this.lifecycleAttached.compareAndSet(false, true)) {
            application.registerActivityLifecycleCallbacks(this);
            StConnectivity.register(application);
            // Runs before any activity has started, so onFocus already sees the restored
            // sessionValid and hasFocused flags and continues the saved session.
            restoreSessionFocus(application);
            Log.d(TAG, "lifecycle attached");
        }
    }

    public Activity findLiveActivity() {
        // Iterating a synchronized set requires holding the set's own lock by hand.
        synchronized (this.started) {
            Iterator<Activity> it = this.started.iterator();
            while (it.hasNext()) {
                Activity activity = it.next();
                // The first unfinished activity is returned; the set has no defined order, so with
                // several live activities any one of them may come back.
                if (activity != null && !activity.isFinishing()) {
                    return activity;
                }
            }
            return null;
        }
    }

    public boolean isInForeground() {
        return this.activityReferences > 0;
    }

    public void handleNotificationIntent(Activity activity, Intent intent) {
        if (activity == null || intent == null) {
            return;
        }
        activity.setIntent(intent);
        // The intent is set first because checkActivityIntent reads the activity's current intent.
        checkActivityIntent(activity);
    }

    public synchronized void configure(Context context) {
        if (context != null) {
            if (context.getApplicationContext() instanceof Application) {
                attach((Application) context.getApplicationContext());
            }
        }
        StOperationRepo.getInstance().drainAsync(context);
        // If an activity is already started, onFocus runs again with isInitialSubscribe true; for
        // a valid session this only resets focusTimeMs and retries an open ping that may have been
        // skipped while StPrefs was not ready.
        if (this.activityReferences > 0) {
            onFocus(true);
        }
        maybeSendSessionOpen("configure");
        fetchInAppAsync(context, "session_start");
    }

    private void onFocus(boolean isInitialSubscribe) {
        cancelSessionEndWork();
        long now = System.currentTimeMillis();
        // On the first focus with no restored session, any leftover session state is ended before
        // a new session begins.
        if (!this.hasFocused) {
            this.hasFocused = true;
            endSessionInternal(this.app, false);
        }
        // A new session resets the counters and allows the ping again; refocusing a still-valid
        // session within the timeout keeps activeDurationMs and only restarts the timing.
        if (!this.sessionValid) {
            this.sessionValid = true;
            this.sessionOpenSent = false;
            this.focusTimeMs = now;
            this.activeDurationMs = 0L;
            Log.d(TAG, "session started subscribe=" + isInitialSubscribe);
            maybeSendSessionOpen(isInitialSubscribe ? "subscribe" : "focus");
            fetchInAppAsync(this.app, "session_start");
        } else {
            this.focusTimeMs = now;
            maybeSendSessionOpen("refocus");
        }
        startHeartbeat();
        maybeCaptureNotificationOpen();
    }

    private void maybeSendSessionOpen(String trigger) {
        // A skipped ping leaves sessionOpenSent false, so configure or the next focus tries again.
        if (this.sessionOpenSent || !this.sessionValid || this.app == null || !StPrefs.ready(this.app)) {
            return;
        }
        this.sessionOpenSent = true;
        Log.d(TAG, "session open ping reason=" + trigger);
        StOperationRepo.getInstance().putSubscription(this.app, "{}");
    }

    private void maybeCaptureNotificationOpen() {
    }

    private void onUnfocused() {
        stopHeartbeat();
        if (!this.sessionValid) {
            // The end job is still scheduled without a valid session, and it replaces any job
            // already pending.
            scheduleSessionEndWork();
            return;
        }
        // Example: with a flush at 40,000 ms that left 0 ms, a stop at 52,500 adds 12,500 ms; the
        // flush below then reports 12 s and keeps 500 ms.
        if (this.focusTimeMs > 0) {
            long now = System.currentTimeMillis();
            this.activeDurationMs += Math.max(0L, now - this.focusTimeMs);
            this.focusTimeMs = 0L;
        }
        if (this.app != null) {
            // Saved so that restoreSessionFocus can read back the carried-over duration after a
            // process restart.
            StPrefs.saveSessionFocus(this.app, true, this.activeDurationMs);
        }
        Log.d(TAG, "unfocused totalMs=" + this.activeDurationMs);
        flushUsageDelta(this.app, "unfocus");
        scheduleSessionEndWork();
    }

    private void restoreSessionFocus(Context context) {
        if (context == null || !StPrefs.sessionValid(context)) {
            return;
        }
        long savedAt = StPrefs.get(context).getLong("sessionSavedAt", 0L);
        // Example: saved at 100,000 ms and restarted at 125,000 ms gives a 25,000 ms gap, within
        // the timeout, so the session is restored; at 131,000 ms the data is cleared instead, and
        // a savedAt of 0 is always cleared.
        if (savedAt > 0 && System.currentTimeMillis() - savedAt <= SESSION_FOCUS_TIMEOUT_MS) {
            this.sessionValid = true;
            this.sessionOpenSent = true;
            this.activeDurationMs = StPrefs.activeDurationMs(context);
            this.hasFocused = true;
            Log.d(TAG, "restored session activeMs=" + this.activeDurationMs);
            return;
        }
        StPrefs.clearSessionFocus(context);
    }

    public synchronized void endSessionFromWorker(Context context) {
        // The user came back while the worker was starting: the session goes on.
        if (this.activityReferences > 0) {
            return;
        }
        // Passing true tags the final flush as "worker" rather than "restart".
        endSessionInternal(context, true);
    }

    /**
     * Banks any running focus time, flushes whole seconds, then drops the remainder and clears the
     * saved focus data; with no valid session it only stops the heartbeat.
     */
    private synchronized void endSessionInternal(Context context, boolean fromWorker) {
        stopHeartbeat();
        if (!this.sessionValid) {
            return;
        }
        if (this.focusTimeMs > 0) {
            this.activeDurationMs += Math.max(0L, System.currentTimeMillis() - this.focusTimeMs);
            this.focusTimeMs = 0L;
        }
        flushUsageDelta(context, fromWorker ? "worker" : "restart");
        // Only logged; any time that flushUsageDelta did not report is discarded here.
        long leftover = this.activeDurationMs;
        this.sessionValid = false;
        this.sessionOpenSent = false;
        this.activeDurationMs = 0L;
        if (context != null) {
            StPrefs.clearSessionFocus(context);
        }
        Log.d(TAG, "session ended leftoverMs=" + leftover + " worker=" + fromWorker);
    }

    private void flushUsageDelta(Context context, String reason) {
        // Locks on this because the heartbeat calls it from the main looper outside the lifecycle
        // and worker paths, which are already synchronized.
        synchronized (this) {
            if (context == null) {
                return;
            }
            if (!this.sessionValid) {
                return;
            }
            // focusTimeMs moves to now rather than 0, so time keeps accruing while focused and no
            // span is counted twice.
            if (this.focusTimeMs > 0) {
                long now = System.currentTimeMillis();
                this.activeDurationMs += Math.max(0L, now - this.focusTimeMs);
                this.focusTimeMs = now;
            }
            // Only whole seconds are reported; the sub-second remainder carries over.
            long totalMs = this.activeDurationMs;
            // Example: 31,750 ms gives 31 seconds, consumes 31,000 ms and keeps 750 ms.
            long seconds = totalMs / 1000;
            // Under one second nothing is sent or saved.
            if (seconds < 1) {
                return;
            }
            long consumedMs = seconds * 1000;
            this.activeDurationMs = totalMs - consumedMs;
            StPrefs.saveSessionFocus(context, true, this.activeDurationMs);
            Log.d(TAG, "usage flush sec=" + seconds + " reason=" + reason);
            try {
                JSONObject payload = new JSONObject();
                payload.put("usage_duration_delta_seconds", seconds);
                String influenceHash = StPrefs.activeInfluenceHash(context);
                // The hash is added only when StPrefs returns a non-empty value.
                if (influenceHash != null && !influenceHash.isEmpty()) {
                    payload.put("last_notification_hash", influenceHash);
                }
                StOperationRepo.getInstance().putSubscription(context, payload.toString());
            } catch (Exception e) {
                // If building or enqueuing the payload throws, the consumed time is added back so
                // a later flush reports it again.
                this.activeDurationMs += consumedMs;
                Log.w(TAG, "flushUsage enqueue: " + e.getMessage());
            }
        }
    }

    private void startHeartbeat() {
        // Removing first keeps at most one heartbeat pending when onFocus runs repeatedly.
        this.mainHandler.removeCallbacks(this.heartbeatRunnable);
        this.mainHandler.postDelayed(this.heartbeatRunnable, USAGE_HEARTBEAT_MS);
    }

    private void stopHeartbeat() {
        this.mainHandler.removeCallbacks(this.heartbeatRunnable);
    }

    private void scheduleSessionEndWork() {
        if (this.app == null) {
            return;
        }
        try {
            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(SessionEndWorker.class).setInitialDelay(SESSION_FOCUS_TIMEOUT_MS, TimeUnit.MILLISECONDS).build();
            // REPLACE restarts the delay on every unfocus, so the end comes
            // SESSION_FOCUS_TIMEOUT_MS after the most recent move to the background.
            WorkManager.getInstance(this.app).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, work);
        } catch (Exception e) {
            Log.w(TAG, "WorkManager schedule failed: " + e.getMessage());
        }
    }

    private void cancelSessionEndWork() {
        if (this.app == null) {
            return;
        }
        try {
            // Cancelling on focus keeps a session alive when the user returns in time; a worker
            // already running is handled by the activityReferences check in endSessionFromWorker.
            WorkManager.getInstance(this.app).cancelUniqueWork(WORK_NAME);
        } catch (Exception e) {
        }
    }

    private void checkActivityIntent(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = activity.getIntent();
        if (intent == null) {
            return;
        }
        // Each value falls back to a second key: "hash" then "delivery_hash", and "targetUrl" then
        // "action".
        String hash = intentExtraString(intent, "hash");
        if (hash == null || hash.isEmpty()) {
            hash = intentExtraString(intent, "delivery_hash");
        }
        String inAppUrl = intentExtraString(intent, "st_in_app_url");
        String targetUrl = intentExtraString(intent, "targetUrl");
        if (targetUrl == null || targetUrl.isEmpty()) {
            targetUrl = intentExtraString(intent, "action");
        }
        boolean openInApp = StUrlOpen.flagTruthy(intentExtraString(intent, "openInApp"));
        // The click is recorded and the hash extras removed, so a later resume with the same
        // intent does not record it twice.
        if (hash != null && !hash.isEmpty()) {
            StPrefs.setInfluenceClick(activity, hash);
            StOperationRepo.getInstance().putDelivery(activity, hash, true, true);
            intent.removeExtra("hash");
            intent.removeExtra("delivery_hash");
        }
        // The in-app URL takes precedence: when it starts with "http", which also matches "https",
        // it is loaded in the bridge, all URL extras are removed and targetUrl is ignored.
        if (inAppUrl != null && !inAppUrl.isEmpty() && inAppUrl.startsWith("http")) {
            StUrlOpen.loadInBridge(activity, inAppUrl);
            intent.removeExtra("st_in_app_url");
            intent.removeExtra("targetUrl");
            intent.removeExtra("action");
            intent.removeExtra("openInApp");
            return;
        }
        if (targetUrl != null && !targetUrl.isEmpty() && targetUrl.startsWith("http")) {
            StUrlOpen.open(activity, targetUrl, openInApp);
            intent.removeExtra("targetUrl");
            intent.removeExtra("action");
            intent.removeExtra("openInApp");
        } else {
            Log.d(TAG, "notification intent hash=" + (hash != null) + " targetUrlEmpty=" + (targetUrl == null || targetUrl.isEmpty()));
        }
    }

    /**
     * Prefers a non-empty string extra; otherwise any other extra value is turned into text, so an
     * int extra 42 gives "42", while an empty value or the text "null" gives null. An exception
     * from getStringExtra falls through to the Bundle lookup.
     */
    private static String intentExtraString(Intent intent, String key) {
        if (intent == null || key == null) {
            return null;
        }
        try {
            String str = intent.getStringExtra(key);
            if (str != null && !str.isEmpty()) {
                return str;
            }
        } catch (Exception e) {
        }
        Bundle b = intent.getExtras();
        if (b == null || !b.containsKey(key)) {
            return null;
        }
        Object o = b.get(key);
        if (o == null) {
            return null;
        }
        String s = String.valueOf(o);
        if (s.isEmpty() || "null".equals(s)) {
            return null;
        }
        return s;
    }

    private void maybeShowInApp(String json) {
        if (json == null || json.isEmpty()) {
            return;
        }
        Log.d(TAG, "IAM cached; UI deferred to site soft-prompt");
    }

    /**
     * Sends the GET on a new thread and only when StPrefs reports ready and consent is given; both
     * query values are URL-encoded as UTF-8, a successful body is stored under "iam_last_json",
     * and errors are only logged.
     */
    private void fetchInAppAsync(final Context context, String trigger) {
        if (context == null || !StPrefs.ready(context) || !StPrefs.consentOk(context)) {
            return;
        }
        // Only the application context is captured, so the thread holds no activity.
        final Context ctx = context.getApplicationContext();
        final String finalTrigger = trigger != null ? trigger : "session_start";
        new Thread(() -> {
            try {
                String path = "/api/sdk/apps/" + StPrefs.appId(ctx) + "/in-app?trigger=" + URLEncoder.encode(finalTrigger, "UTF-8") + "&person_hash=" + URLEncoder.encode(StPrefs.personHash(ctx), "UTF-8");
                StHttp.Response r = StHttp.request(ctx, "GET", path, null);
                if (r.ok()) {
                    Log.d(TAG, "IAM fetch ok trigger=" + finalTrigger + " bytes=" + r.body.length());
                    StPrefs.get(ctx).edit().putString("iam_last_json", r.body).apply();
                    maybeShowInApp(r.body);
                }
            } catch (Exception e) {
                Log.d(TAG, "IAM fetch: " + e.getMessage());
            }
        }, "pridalor-iam").start();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        // A repeated start of an activity that is already tracked is ignored, so each activity
        // raises the count at most once until it stops.
        if (this.started.contains(activity)) {
            return;
        }
        this.started.add(activity);
        // Example: on rotation the old activity stops with changingConfig true, so the count stays
        // at 1; the new instance then starts without incrementing, no unfocus or focus happens,
        // and the flag is cleared.
        if (!this.changingConfig) {
            if (this.activityReferences == 0) {
                onFocus(false);
            }
            this.activityReferences++;
        }
        this.changingConfig = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Every resume checks the intent again; extras that were handled earlier have been
        // removed, so they are not acted on twice.
        checkActivityIntent(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        // Recorded even for an activity that is not tracked; the next onActivityStarted reads the
        // flag and clears it.
        this.changingConfig = activity.isChangingConfigurations();
        if (!this.started.remove(activity)) {
            return;
        }
        if (!this.changingConfig) {
            // Math.max keeps the count from going below zero; reaching zero ends focus.
            this.activityReferences = Math.max(0, this.activityReferences - 1);
            if (this.activityReferences == 0) {
                onUnfocused();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
