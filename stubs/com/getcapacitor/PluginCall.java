// Stand-in for Capacitor's Android runtime (not served by any registry reachable here): only what this app uses.
package com.getcapacitor;

import org.json.JSONObject;

/** One call from the web side: its data, and the way its answer goes back to the caller. */
public class PluginCall {

    /** What the web side hears: resolved, or rejected with a message. */
    public interface Listener {
        void onAnswer(boolean resolved, String message);
    }

    private final JSONObject data;
    private final Listener listener;

    PluginCall(JSONObject data, Listener listener) {
        this.data = data;
        this.listener = listener;
    }

    public String getString(String key) {
        // A number comes back as its text here; Capacitor's getString gives null for values that
        // are not strings.
        return data.isNull(key) ? null : data.optString(key);
    }

    public void resolve() {
        listener.onAnswer(true, null);
    }

    public void reject(String message) {
        listener.onAnswer(false, message);
    }
}
