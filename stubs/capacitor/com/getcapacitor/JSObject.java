// Stand-in for Capacitor's com.getcapacitor.JSObject: a JSONObject whose put(String, String)
// throws no checked exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    public JSObject put(String key, String value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // Rethrows, whereas Capacitor's JSObject swallows the JSONException.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
