// Stand-in for Capacitor's com.getcapacitor.PluginCall: the options of one JS call, and what the
// plugin resolved, kept for the caller.
package com.getcapacitor;

public class PluginCall {
    private final JSObject options;
    private JSObject resolved;

    public PluginCall(JSObject options) {
        this.options = options;
    }

    public String getString(String name, String defaultValue) {
        return options.has(name) ? options.optString(name) : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        return options.has(name) ? Boolean.valueOf(options.optBoolean(name)) : defaultValue;
    }

    public Double getDouble(String name, Double defaultValue) {
        return options.has(name) ? Double.valueOf(options.optDouble(name)) : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        // Only keeps the data, whereas Capacitor's PluginCall also sends it back to the JS caller.
        resolved = data;
    }

    /** What the plugin resolved, or null while the call is pending. */
    public JSObject getResolved() {
        return resolved;
    }
}
