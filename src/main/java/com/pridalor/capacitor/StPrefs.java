/*
 * Reads and writes the SDK's state in one private SharedPreferences file named pridalor_sdk. That
 * state is the API base, app id, person hash and channel set by configure, the consent flags, the
 * hash and time of the last notification click and receipt, and saved session focus data. Every
 * accessor resolves the application context first, so any Context can be passed. Getters return
 * defaults for missing keys: empty strings, android_push for the channel, false and 0.
 */
package com.pridalor.capacitor;

import android.content.Context;
import android.content.SharedPreferences;

/** Lightweight SDK preferences: identity, consent, influence and session state. */
public final class StPrefs {

    private static final String NAME = "pridalor_sdk";

    private StPrefs() {}

    public static SharedPreferences get(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void configure(Context ctx, String apiBase, String appId, String personHash, String channel) {
        SharedPreferences.Editor e = get(ctx).edit();
        // Blank arguments are skipped, so configure never clears a stored value. apiBase is
        // trimmed and loses one trailing slash, e.g. "base//" becomes "base/".
        if (apiBase != null && !apiBase.trim().isEmpty()) e.putString("apiBase", apiBase.trim().replaceAll("/$", ""));
        if (appId != null && !appId.trim().isEmpty()) e.putString("appId", appId.trim());
        if (personHash != null && !personHash.trim().isEmpty()) e.putString("personHash", personHash.trim());
        if (channel != null && !channel.trim().isEmpty()) e.putString("channel", channel.trim());
        e.apply();
    }

    public static String apiBase(Context ctx) {
        return get(ctx).getString("apiBase", "");
    }

    public static String appId(Context ctx) {
        return get(ctx).getString("appId", "");
    }

    public static String personHash(Context ctx) {
        return get(ctx).getString("personHash", "");
    }

    public static String channel(Context ctx) {
        return get(ctx).getString("channel", "android_push");
    }

    /**
     * The channel is not required here, since its getter falls back to android_push.
     */
    public static boolean ready(Context ctx) {
        return !apiBase(ctx).isEmpty() && !appId(ctx).isEmpty() && !personHash(ctx).isEmpty();
    }

    public static void setConsentRequired(Context ctx, boolean required) {
        get(ctx).edit().putBoolean("consentRequired", required).apply();
    }

    public static void setConsentGiven(Context ctx, boolean given) {
        get(ctx).edit().putBoolean("consentGiven", given).apply();
    }

    /**
     * No consent required means always ok; when required, only an explicit true is ok, so an
     * unanswered prompt blocks.
     */
    public static boolean consentOk(Context ctx) {
        SharedPreferences p = get(ctx);
        if (!p.getBoolean("consentRequired", false)) return true;
        return p.getBoolean("consentGiven", false);
    }

    /** Records a notification click (with timestamp) for influence attribution. */
    public static void setInfluenceClick(Context ctx, String hash) {
        if (hash == null || hash.isEmpty()) return;
        get(ctx).edit()
                .putString("influenceClickHash", hash)
                .putLong("influenceClickAt", System.currentTimeMillis())
                .apply();
    }

    /**
     * Records a notification receipt with its time; activeInfluenceHash uses it only when there is
     * no click from the last 24 hours.
     */
    public static void setInfluenceReceive(Context ctx, String hash) {
        if (hash == null || hash.isEmpty()) return;
        get(ctx).edit()
                .putString("influenceReceiveHash", hash)
                .putLong("influenceReceiveAt", System.currentTimeMillis())
                .apply();
    }

    public static String influenceClickHash(Context ctx) {
        return get(ctx).getString("influenceClickHash", "");
    }

    public static long influenceClickAt(Context ctx) {
        return get(ctx).getLong("influenceClickAt", 0);
    }

    public static String influenceReceiveHash(Context ctx) {
        return get(ctx).getString("influenceReceiveHash", "");
    }

    /** Active influence: prefer click (24h), then receive (24h). */
    public static String activeInfluenceHash(Context ctx) {
        long now = System.currentTimeMillis();
        long day = 24L * 60 * 60 * 1000;
        String click = influenceClickHash(ctx);
        long clickAt = influenceClickAt(ctx);
        // Elapsed time is compared with 86,400,000 ms. A click from 23 hours ago wins even over a
        // newer receipt, and a time after now gives a negative difference, which still counts as
        // active.
        if (click != null && !click.isEmpty() && (now - clickAt) <= day) return click;
        String recv = influenceReceiveHash(ctx);
        long recvAt = get(ctx).getLong("influenceReceiveAt", 0);
        if (recv != null && !recv.isEmpty() && (now - recvAt) <= day) return recv;
        return "";
    }

    /**
     * A negative duration is stored as 0, and the save time is written together with it.
     */
    public static void saveSessionFocus(Context ctx, boolean valid, long durationMs) {
        get(ctx).edit()
                .putBoolean("sessionValid", valid)
                .putLong("activeDurationMs", Math.max(0, durationMs))
                .putLong("sessionSavedAt", System.currentTimeMillis())
                .apply();
    }

    public static boolean sessionValid(Context ctx) {
        return get(ctx).getBoolean("sessionValid", false);
    }

    public static long activeDurationMs(Context ctx) {
        return get(ctx).getLong("activeDurationMs", 0);
    }

    /**
     * Resets validity and duration but leaves sessionSavedAt in place.
     */
    public static void clearSessionFocus(Context ctx) {
        get(ctx).edit().putBoolean("sessionValid", false).putLong("activeDurationMs", 0).apply();
    }
}
