/*
 * Android telecom calls onCreateIncomingConnection for each incoming call placed through this
 * service. It reads a uuid, caller name and caller number from the request extras, builds a
 * VoiceConnection, and records it in a static map keyed by that uuid. Static fields let other code
 * reach the running service, its connections, and an availability flag without binding to it.
 * onCreate sets up telecom through TelecomInitializer and saves whether that succeeded as
 * "hasTelecom" in "ClevertyPreferences". The focus and destroy callbacks update the availability
 * flag.
 */
package href.cleverty.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.util.Log;

import java.util.HashMap;

public class VoiceConnectionService extends ConnectionService {

    private static final String TAG = "VoiceConnectionService";
    /**
     * Keyed by the uuid extra; a null uuid uses HashMap's single null key, so a second call
     * without a uuid replaces the first entry.
     */
    private static HashMap<String, VoiceConnection> currentConnections = new HashMap<>();
    private static VoiceConnectionService instance;
    /**
     * True from onCreate until setup fails, focus is lost or the service is destroyed; regaining
     * focus sets it true again.
     */
    private static boolean isAvailable;

    public static VoiceConnection getConnection(String connectionId) {
        return currentConnections.get(connectionId);
    }

    public static void addConnection(String connectionId, VoiceConnection connection) {
        currentConnections.put(connectionId, connection);
    }

    public static void removeConnection(String connectionId) {
        currentConnections.remove(connectionId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before setup, so getInstance returns the service even when initialization fails.
        instance = this;
        isAvailable = true;

        try {

            // Initialize TelecomManager
            TelecomInitializer.getInstance().initializeTelecomManager(this);

            // Set telecom availability in shared preferences
            setTelecomAvailability(this, true);
        } catch (UnsupportedOperationException e) {

            // Set telecom availability in shared preferences
            Log.e(TAG, "TelecomManager feature is not available on this device: " + e.getMessage());
            // A device without the telecom feature is recorded as unavailable in both the
            // preference and the flag; the service itself stays created.
            setTelecomAvailability(this, false);
            isAvailable = false;
        } catch (Exception e) {
            // Any other setup failure is treated the same as a missing feature.
            Log.e(TAG, "Unexpected error initializing TelecomManager: " + e.getMessage());
            setTelecomAvailability(this, false);
            isAvailable = false;
        }
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Log.d(TAG, "onCreateIncomingConnection");
        Bundle extras = request.getExtras();
        // Missing keys yield null: name and number then fall back to defaults in VoiceConnection,
        // and a null uuid becomes the map's null key.
        String uuid = extras.getString("uuid");
        String callerName = extras.getString("EXTRA_CALLER_NAME");
        String callerNumber = extras.getString("EXTRA_CALLER_NUMBER");

        VoiceConnection connection = new VoiceConnection(
            getApplicationContext(),
            uuid,
            callerName,
            callerNumber
        );

        // Registered before it is returned, so getConnection can find it by uuid as soon as
        // telecom holds it.
        addConnection(uuid, connection);
        return connection;
    }

    @Override
    public void onConnectionServiceFocusLost() {
        Log.d(TAG, "onConnectionServiceFocusLost");
        super.onConnectionServiceFocusLost();
        isAvailable = false;
    }

    @Override
    public void onConnectionServiceFocusGained() {
        Log.d(TAG, "onConnectionServiceFocusGained");
        super.onConnectionServiceFocusGained();
        isAvailable = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        isAvailable = false;
    }

    private void setTelecomAvailability(Context context, boolean available) {
        // This is a different preferences file from the "ClevertyStorage" file that
        // VoiceConnection writes.
        SharedPreferences sharedPref = context.getSharedPreferences("ClevertyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("hasTelecom", available);
        editor.apply();
    }

    public static VoiceConnectionService getInstance() {
        return instance;
    }

    public static boolean isAvailable() {
        return isAvailable;
    }
}
