// Stand-in for Capacitor's Android runtime (not served by any registry reachable here): only what this app uses.
package com.getcapacitor;

import android.content.pm.PackageManager;
import android.util.Log;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/** A native plugin joined to its BridgeActivity; permission aliases come from its @CapacitorPlugin. */
public class Plugin {

    private static final String TAG = "Plugin";

    private BridgeActivity activity;
    private final Set<String> answeredAliases = new HashSet<>();

    void load(BridgeActivity activity) {
        this.activity = activity;
    }

    private String[] permissionsOf(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) {
                return permission.strings();
            }
        }
        return new String[0];
    }

    public PermissionState getPermissionState(String alias) {
        String[] permissions = permissionsOf(alias);
        boolean granted = permissions.length > 0;
        for (String permission : permissions) {
            granted &= activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            return PermissionState.GRANTED;
        }
        // Answered aliases are kept only in this instance's memory. Capacitor also checks
        // Android's rationale flag and remembers answers across launches.
        return answeredAliases.contains(alias) ? PermissionState.DENIED : PermissionState.PROMPT;
    }

    /** Asks Android for the alias's permissions, then calls the @PermissionCallback method callbackName with call. */
    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        activity.requestPluginPermissions(permissionsOf(alias), () -> {
            answeredAliases.add(alias);
            runPermissionCallback(callbackName, call);
        });
    }

    private void runPermissionCallback(String callbackName, PluginCall call) {
        try {
            Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
            if (!callback.isAnnotationPresent(PermissionCallback.class)) {
                throw new NoSuchMethodException(callbackName + " is not a @PermissionCallback");
            }
            callback.setAccessible(true);
            callback.invoke(this, call);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "No permission callback " + callbackName + ", the call stays open");
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
