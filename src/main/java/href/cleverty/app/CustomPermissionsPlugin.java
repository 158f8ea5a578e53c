package href.cleverty.app;

import android.Manifest;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Each alias groups Android permissions. requestPermission answers through the method named alias
 * + "PermsCallback", so a new alias needs a callback method with that exact name.
 */
@CapacitorPlugin(
        name = "CustomPermissions",
        permissions = {
                @Permission(
                        alias = "location",
                        strings = {Manifest.permission.ACCESS_FINE_LOCATION}
                ),
                @Permission(
                        alias = "bluetooth",
                        strings = {
                                Manifest.permission.BLUETOOTH,
                                Manifest.permission.BLUETOOTH_ADMIN,
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.BLUETOOTH_ADVERTISE

                        }
                ),
                @Permission(
                        alias = "camera",
                        strings = {Manifest.permission.CAMERA}
                ),
                @Permission(
                        alias = "microphone", // Microphone alias
                        strings = {Manifest.permission.RECORD_AUDIO} // Permission for accessing the microphone
                )
        }
)
public class CustomPermissionsPlugin extends Plugin {

    // Resolves at once when the alias is already granted, and otherwise shows the system dialog
    // and answers from the matching callback. Rejects when no "permission" value is passed.
    @PluginMethod
    public void requestPermission(PluginCall call) {
        // Get the alias passed from JavaScript
        String alias = call.getString("permission");

        // Check if alias is valid
        if (alias == null) {
            call.reject("No permission alias provided");
            return;
        }

        // Check if permission is already granted
        if (getPermissionState(alias) != PermissionState.GRANTED) {
            // Request permission if not granted, using the alias-based callback method name
            String callbackName = alias + "PermsCallback";
            // The callback is looked up by name, so an alias with no matching method below cannot
            // complete its call.
            requestPermissionForAlias(alias, call, callbackName);
        } else {
            // Permission is already granted
            call.resolve();
        }
    }

    // Callback for location permission
    @PermissionCallback
    private void locationPermsCallback(PluginCall call) {
        handlePermissionCallback(call, "location");
    }

    // Callback for bluetooth permission
    @PermissionCallback
    private void bluetoothPermsCallback(PluginCall call) {
        handlePermissionCallback(call, "bluetooth");
    }

    // Callback for Bluetooth Admin permission
    @PermissionCallback
    private void bluetoothAdminPermsCallback(PluginCall call) {
        handlePermissionCallback(call, "bluetooth-admin");
    }

    // Callback for Bluetooth Scan permission
    @PermissionCallback
    private void bluetoothScanPermsCallback(PluginCall call) {
        handlePermissionCallback(call, "bluetooth-scan");
    }

    // Callback for Bluetooth Connect permission
    @PermissionCallback
    private void bluetoothConnectPermsCallback(PluginCall call) {
        handlePermissionCallback(call, "bluetooth-connect");
    }

    // Callback for Bluetooth Advertise permission
    @PermissionCallback
    private void bluetoothAdvertisePermsCallback(PluginCall call) {
        handlePermissionCallback(call, "bluetooth-advertise");
    }

    // Callback for camera permission
    @PermissionCallback
    private void cameraPermsCallback(PluginCall call) {
        handlePermissionCallback(call, "camera");
    }

    // Callback for microphone permission
    @PermissionCallback
    private void microphonePermsCallback(PluginCall call) {
        handlePermissionCallback(call, "microphone");
    }


    // Helper method to handle permission callbacks
    private void handlePermissionCallback(PluginCall call, String alias) {
        // No call was kept for this callback, so nothing is resolved or rejected.
        if (call == null) {
            return;
        }

        // Decides from the state after the dialog closes. Any state other than GRANTED, such as
        // denied or still prompting, rejects the call.
        if (getPermissionState(alias) == PermissionState.GRANTED) {
            call.resolve();
        } else {
            call.reject("Permission denied");
        }
    }
}
