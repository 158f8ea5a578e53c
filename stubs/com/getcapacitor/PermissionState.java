// Stand-in for Capacitor's Android runtime (not served by any registry reachable here): only what this app uses.
package com.getcapacitor;

/** State of a permission alias: all its permissions granted, refused after asking, or not asked yet. */
public enum PermissionState {
    GRANTED,
    DENIED,
    /**
     * Capacitor's enum also has PROMPT_WITH_RATIONALE.
     */
    PROMPT
}
