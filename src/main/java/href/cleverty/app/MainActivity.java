/*
 * The main Capacitor activity: it registers CustomPermissionsPlugin and requests
 * READ_PHONE_NUMBERS at startup. Once that permission is granted, it registers the Telecom phone
 * account through TelecomInitializer. The outcome is stored as the "hasTelecom" flag in
 * "ClevertyPreferences", which CallNotificationService later reads to decide whether calls go
 * through Telecom.
 */
package href.cleverty.app;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * This request code links the permission request to its result callback. Any value works as
     * long as both places use the same one.
     */
    private static final int PERMISSION_REQUEST_READ_PHONE_NUMBERS = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, because that call creates the
        // Capacitor bridge and loads the registered plugins.
        registerPlugin(CustomPermissionsPlugin.class);
        super.onCreate(savedInstanceState);

        // Check if READ_PHONE_NUMBERS permission is granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS)
                != PackageManager.PERMISSION_GRANTED) {

            // The request is asynchronous, so initialization happens later in
            // onRequestPermissionsResult instead of here.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_NUMBERS},
                    PERMISSION_REQUEST_READ_PHONE_NUMBERS);

        } else {
            initializeTelecom();
        }
    }

    // Registers the phone account and stores whether Telecom is available
    private void initializeTelecom() {
        try {
            Log.i("MainActivity", "Attempting to initialize TelecomManager");
            TelecomInitializer.getInstance().initializeTelecomManager(this);
            setTelecomAvailability(this, true); // Telecom feature is available
        } catch (UnsupportedOperationException e) {
            Log.e("MainActivity", "TelecomManager feature is not available on this device: " + e.getMessage());
            setTelecomAvailability(this, false); // Telecom feature is not available
        } catch (Exception e) {
            Log.e("MainActivity", "Unexpected error initializing TelecomManager: " + e.getMessage());
            setTelecomAvailability(this, false); // Telecom feature is not available
        }
    }

    // Handle the result of the permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_READ_PHONE_NUMBERS) {
            // An empty result array means the request was interrupted, and it is treated the same
            // as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted, proceed with telecom initialization
                initializeTelecom();
            } else {
                // Permission denied
                Log.e("MainActivity", "Permission READ_PHONE_NUMBERS denied");
                setTelecomAvailability(this, false); // Disable telecom functionality
            }
        }
    }

    // Method to set telecom availability in SharedPreferences
    private void setTelecomAvailability(Context context, boolean hasTelecom) {
        // This must use the same file and key that TelecomInitializer writes and
        // CallNotificationService reads. apply writes to disk asynchronously, but later reads in
        // the same process already see the new value.
        SharedPreferences preferences = context.getSharedPreferences("ClevertyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("hasTelecom", hasTelecom);
        editor.apply();
    }
}
