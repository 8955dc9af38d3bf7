/*
 * Exposes the native SDK to JavaScript as the Capacitor plugin PridalorSession. Each plugin method
 * reads its arguments from the PluginCall, applies defaults, writes to StPrefs or queues work on
 * the StOperationRepo singleton, and then resolves the call. On load it attaches SessionTracker to
 * the Application and starts a queue drain, so operations left from an earlier run are retried.
 * Identity set through configure must be stored before postEvent and putTags accept anything,
 * since both check StPrefs.ready.
 */
package com.pridalor.capacitor;

import android.app.Application;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor bridge for session tracking, consent, delivery reporting and the operation queue.
 */
@CapacitorPlugin(name = "PridalorSession")
public class PridalorSessionPlugin extends Plugin {

    @Override
    public void load() {
        Application app = (Application) getContext().getApplicationContext();
        SessionTracker.getInstance().attach(app);
        StOperationRepo.getInstance().drainAsync(app);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // Also process notification taps delivered as new intents
        if (getActivity() != null && intent != null) {
            SessionTracker.getInstance().handleNotificationIntent(getActivity(), intent);
        }
    }

    @PluginMethod
    public void configure(PluginCall call) {
        // Missing arguments become empty strings, which StPrefs.configure skips, so an omitted
        // field keeps its stored value instead of being cleared.
        String apiBase = call.getString("apiBase", "");
        String appId = call.getString("appId", "");
        String personHash = call.getString("personHash", "");
        String channel = call.getString("channel", "android_push");
        StPrefs.configure(getContext(), apiBase, appId, personHash, channel);
        SessionTracker.getInstance().configure(getContext());
        call.resolve();
    }

    @PluginMethod
    public void setConsentRequired(PluginCall call) {
        // Boolean.TRUE.equals turns a null from getBoolean into false instead of unboxing null.
        boolean required = Boolean.TRUE.equals(call.getBoolean("required", false));
        StPrefs.setConsentRequired(getContext(), required);
        // The queue is drained only when consent is now satisfied; turning the requirement on
        // without consent leaves queued operations waiting.
        if (StPrefs.consentOk(getContext())) {
            StOperationRepo.getInstance().drainAsync(getContext());
        }
        call.resolve();
    }

    @PluginMethod
    public void setConsentGiven(PluginCall call) {
        // A missing argument counts as consent given, unlike setConsentRequired, whose default is
        // false.
        boolean given = Boolean.TRUE.equals(call.getBoolean("given", true));
        StPrefs.setConsentGiven(getContext(), given);
        if (StPrefs.consentOk(getContext())) {
            StOperationRepo.getInstance().drainAsync(getContext());
        }
        call.resolve();
    }

    @PluginMethod
    public void reportDelivery(PluginCall call) {
        String hash = call.getString("hash", "");
        boolean received = Boolean.TRUE.equals(call.getBoolean("received", false));
        boolean clicked = Boolean.TRUE.equals(call.getBoolean("clicked", false));
        // A click also becomes the click influence used to tag later events. An empty hash is
        // ignored both by setInfluenceClick and by putDelivery, so nothing is recorded.
        if (clicked) {
            StPrefs.setInfluenceClick(getContext(), hash);
        }
        StOperationRepo.getInstance().putDelivery(getContext(), hash, received, clicked);
        call.resolve();
    }

    @PluginMethod
    public void getCachedInApp(PluginCall call) {
        // Returns the stored iam_last_json string, or an empty string when nothing is stored.
        String json = StPrefs.get(getContext()).getString("iam_last_json", "");
        JSObject ret = new JSObject();
        ret.put("json", json != null ? json : "");
        call.resolve(ret);
    }

    @PluginMethod
    public void getInfluenceHash(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("hash", StPrefs.activeInfluenceHash(getContext()));
        call.resolve(ret);
    }

    @PluginMethod
    public void trackEvent(PluginCall call) {
        String name = call.getString("name", "");
        // A missing value becomes 0.0. If propertiesJson does not parse as a JSON object,
        // postEvent logs the error and drops the event, and the call still resolves.
        Double val = call.getDouble("value", 0.0);
        String propsJson = call.getString("propertiesJson", "{}");
        StOperationRepo.getInstance().postEvent(getContext(), name, propsJson, val != null ? val : 0.0);
        call.resolve();
    }

    @PluginMethod
    public void addTags(PluginCall call) {
        // Tags are dropped without any error reaching the caller when identity is not configured,
        // the string is empty, or it does not parse as a JSON object.
        String tagsJson = call.getString("tagsJson", "{}");
        StOperationRepo.getInstance().putTags(getContext(), tagsJson);
        call.resolve();
    }

    @PluginMethod
    public void getIdentity(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("apiBase", StPrefs.apiBase(getContext()));
        ret.put("appId", StPrefs.appId(getContext()));
        ret.put("personHash", StPrefs.personHash(getContext()));
        ret.put("channel", StPrefs.channel(getContext()));
        call.resolve(ret);
    }

    @PluginMethod
    public void drainQueue(PluginCall call) {
        StOperationRepo.getInstance().drainAsync(getContext());
        call.resolve();
    }
}
