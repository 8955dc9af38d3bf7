/*
 * Keeps outbound SDK requests as a JSON array in StPrefs under op_queue_v1 and sends them in order
 * on one background thread. Typed helpers build a path and body and call enqueue, which appends
 * the operation, saves the array and calls drainAsync. The drain sends the front operation through
 * StHttp.request and removes it on success or 404. It stops on 401 or 403; otherwise it raises the
 * retry count and sleeps before resending. Queue reads and writes are synchronized on the
 * instance, while the HTTP call and the sleep run outside the lock, so enqueue is not blocked.
 */
package com.pridalor.capacitor;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Durable operation queue for outbound SDK requests.
 * Processes when consent ok and configured; backoff 2s→60s; capped retries.
 */
public final class StOperationRepo {

    private static final String TAG = "PridalorOpRepo";
    private static final String QUEUE_KEY = "op_queue_v1";
    /**
     * An operation is sent at most nine times: the failure that would raise its count from 8 to 9
     * drops it instead.
     */
    private static final int MAX_RETRIES = 8;
    private static final long BASE_BACKOFF_MS = 2000L;

    private static final StOperationRepo INSTANCE = new StOperationRepo();

    /**
     * A single worker thread, so drains never overlap and operations leave the queue in order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Stays true from the moment a drain is scheduled until it finishes or finds the queue empty.
     */
    private final AtomicBoolean draining = new AtomicBoolean(false);

    public static StOperationRepo getInstance() {
        return INSTANCE;
    }

    private StOperationRepo() {}

    // ── Public enqueue API ─────────────────────────────────────────────

    public void enqueue(Context ctx, String method, String path, String jsonBody) {
        enqueue(ctx, method, path, jsonBody, 0);
    }

    /**
     * Stores each operation with its retry count and enqueue time, and a null body is stored as an
     * empty string. Any failure, such as a stored queue that does not parse, is logged and the new
     * operation is not saved.
     */
    private synchronized void enqueue(Context ctx, String method, String path, String jsonBody, int retries) {
        Context app = ctx.getApplicationContext();
        try {
            JSONArray q = load(app);
            JSONObject op = new JSONObject();
            op.put("method", method);
            op.put("path", path);
            op.put("body", jsonBody == null ? "" : jsonBody);
            op.put("retries", retries);
            op.put("enqueuedAt", System.currentTimeMillis());
            q.put(op);
            save(app, q);
            // A drain starts after every save; if one is already pending, drainAsync returns and
            // the running drain picks up this operation when it reloads the queue.
            drainAsync(app);
        } catch (Exception e) {
            Log.e(TAG, "enqueue failed", e);
        }
    }

    public void drainAsync(Context ctx) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        // Collapses concurrent triggers into one pending or running drain; calls made meanwhile
        // are dropped, as the drain reloads the queue until it finds it empty.
        if (!draining.compareAndSet(false, true)) return;
        io.execute(() -> {
            try {
                drain(app);
            } finally {
                // Clearing the flag in finally covers every early return, such as a consent pause,
                // 401/403 or a storage error.
                draining.set(false);
            }
        });
    }

    // ── Drain loop ─────────────────────────────────────────────────────

    private void drain(Context ctx) {
        // A paused drain leaves the queue untouched; work resumes only on a later drainAsync, for
        // example from a consent change, a new enqueue, the network returning or drainQueue.
        if (!StPrefs.consentOk(ctx)) {
            Log.d(TAG, "drain paused \u2014 consent");
            return;
        }
        if (!StPrefs.ready(ctx)) {
            Log.d(TAG, "drain paused \u2014 not configured");
            return;
        }

        while (true) {
            JSONObject op;
            synchronized (this) {
                try {
                    JSONArray q = load(ctx);
                    // Cleared under the lock that enqueue saves under, so an operation saved
                    // after this read starts a new drain.
                    if (q.length() == 0) { draining.set(false); return; }
                    // op is a parsed copy. popFront and updateFrontRetries reload the stored
                    // array, so operations enqueued during the request are kept.
                    op = q.getJSONObject(0);
                } catch (Exception e) {
                    Log.e(TAG, "load queue", e);
                    return;
                }
            }

            try {
                String method = op.optString("method", "PUT");
                String path = op.optString("path", "");
                String body = op.optString("body", "");
                // An empty stored body is passed to StHttp.request as null.
                if (body.isEmpty()) body = null;

                StHttp.Response resp = StHttp.request(ctx, method, path, body);
                // A 404 counts as done: the operation is removed rather than retried.
                if (resp.ok() || resp.code == 404) {
                    popFront(ctx);
                    continue;
                }
                // 401 and 403 end the drain but leave the operation at the front with its retry
                // count unchanged, so it is sent again on the next trigger.
                if (resp.code == 401 || resp.code == 403) {
                    return;
                }
                // A false return, after an interrupt or a storage error, ends the drain with the
                // operation still queued.
                if (!retryFrontInPlace(ctx, op, "http " + resp.code)) return;
            } catch (IllegalStateException e) {
                // These two messages end the drain without counting a retry, so the operation
                // keeps its place and its count.
                if ("consent_required".equals(e.getMessage())) return;
                if ("not_configured".equals(e.getMessage())) return;
                if (!retryFrontInPlace(ctx, op, e.getMessage())) return;
            } catch (Exception e) {
                if (!retryFrontInPlace(ctx, op, e.getMessage())) return;
            }
        }
    }

    /** Back off without re-enqueueing to tail, so the front op keeps its place. */
    private boolean retryFrontInPlace(Context app, JSONObject op, String reason) {
        try {
            int r = op.optInt("retries", 0) + 1;
            if (r > MAX_RETRIES) {
                Log.w(TAG, "dropping op after retries: " + op.optString("path", "") + " (" + reason + ")");
                // Returns true so the drain loop goes on to the next operation.
                popFront(app);
                return true;
            }
            // Delay is 2000 ms × 2^min(r,5), capped at 60000 ms: r=1 gives 4000, r=2 8000, r=3
            // 16000, r=4 32000, and r≥5 gives 64000, capped to 60000.
            long delay = Math.min(60_000L, BASE_BACKOFF_MS * (1L << Math.min(r, 5)));
            Log.w(TAG, "op failed, retry " + r + "/" + MAX_RETRIES + " in " + delay + "ms: " + reason);
            // The count is written back before the sleep, so it survives if the process dies
            // during the delay.
            updateFrontRetries(app, r);
            Thread.sleep(delay);
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the worker thread can see it; the drain then stops.
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            Log.w(TAG, "retryFront: " + e.getMessage());
            return false;
        }
    }

    private synchronized void updateFrontRetries(Context ctx, int retries) throws Exception {
        JSONArray q = load(ctx);
        if (q.length() == 0) return;
        JSONObject front = q.getJSONObject(0);
        front.put("retries", retries);
        save(ctx, q);
    }

    private synchronized void popFront(Context ctx) throws Exception {
        JSONArray q = load(ctx);
        if (q.length() == 0) return;
        JSONArray next = new JSONArray();
        // Copies every element except index 0 into a new array, keeping the order of the rest.
        for (int i = 1; i < q.length(); i++) next.put(q.get(i));
        save(ctx, next);
    }

    private JSONArray load(Context ctx) throws Exception {
        String raw = StPrefs.get(ctx).getString(QUEUE_KEY, "[]");
        // A missing or empty stored value reads as an empty queue; malformed JSON throws to the
        // caller.
        return new JSONArray(raw == null || raw.isEmpty() ? "[]" : raw);
    }

    private void save(Context ctx, JSONArray q) {
        // SharedPreferences.apply changes the in-memory values at once, so the next load sees
        // them, and writes to disk in the background.
        StPrefs.get(ctx).edit().putString(QUEUE_KEY, q.toString()).apply();
    }

    // ── Typed enqueue helpers ──────────────────────────────────────────

    public void putSubscription(Context ctx, String subscriptionJson) {
        // Path segments come from StPrefs as stored; this helper does not check ready, so with
        // identity unset they are empty strings.
        String path = "/api/sdk/people/" + StPrefs.appId(ctx) + "/" + StPrefs.personHash(ctx)
                + "/subscriptions/" + StPrefs.channel(ctx);
        enqueue(ctx, "PUT", path, subscriptionJson == null ? "{}" : subscriptionJson);
    }

    public void putDelivery(Context ctx, String hash, boolean received, boolean clicked) {
        if (hash == null || hash.isEmpty()) return;
        try {
            JSONObject body = new JSONObject();
            // A click implies receipt, so clicked always sets received too; when both are false
            // the body is {}.
            if (received) body.put("received", true);
            if (clicked) {
                body.put("clicked", true);
                body.put("received", true);
            }
            enqueue(ctx, "PUT", "/api/sdk/notifications/" + hash, body.toString());
        } catch (Exception e) {
            Log.e(TAG, "putDelivery", e);
        }
    }

    public void postEvent(Context ctx, String name, String propertiesJson, double value) {
        // The event is dropped silently when the name is blank or identity is not configured, so
        // events raised before configure are not queued.
        if (name == null || name.trim().isEmpty() || !StPrefs.ready(ctx)) return;
        try {
            JSONObject body = new JSONObject();
            body.put("name", name.trim());
            body.put("value", value);
            JSONObject props = (propertiesJson != null && !propertiesJson.isEmpty())
                    ? new JSONObject(propertiesJson) : new JSONObject();
            String influence = StPrefs.activeInfluenceHash(ctx);
            if (influence != null && !influence.isEmpty()) {
                // Ties the event to the notification from activeInfluenceHash unless the caller
                // already set notification_hash.
                if (!props.has("notification_hash")) props.put("notification_hash", influence);
            }
            body.put("properties", props);
            String path = "/api/sdk/people/" + StPrefs.appId(ctx) + "/" + StPrefs.personHash(ctx) + "/events";
            enqueue(ctx, "POST", path, body.toString());
        } catch (Exception e) {
            Log.e(TAG, "postEvent", e);
        }
    }

    public void putTags(Context ctx, String tagsJson) {
        // The tags JSON must be an object; it is sent wrapped as {"tags": ...}.
        if (!StPrefs.ready(ctx) || tagsJson == null || tagsJson.isEmpty()) return;
        try {
            JSONObject body = new JSONObject();
            body.put("tags", new JSONObject(tagsJson));
            enqueue(ctx, "POST", "/api/sdk/value/" + StPrefs.appId(ctx) + "/" + StPrefs.personHash(ctx),
                    body.toString());
        } catch (Exception e) {
            Log.e(TAG, "putTags", e);
        }
    }
}
