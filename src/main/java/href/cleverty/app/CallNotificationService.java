/*
 * Turns an ACTION_SHOW_INCOMING_CALL_UI intent, which carries a call UUID, caller name and number,
 * into an incoming call on the system Telecom service, then brings the app's launch activity
 * forward. It reads the "hasTelecom" flag that MainActivity and TelecomInitializer write to
 * "ClevertyPreferences". When that flag is false or was never written, Telecom is skipped, but the
 * app is still launched.
 */
package href.cleverty.app;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

public class CallNotificationService extends Service {

    private static final String TAG = "CallNotificationService";

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so there is no binder to return.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand called with action: " + intent.getAction());

        if (intent != null && "ACTION_SHOW_INCOMING_CALL_UI".equals(intent.getAction())) {
            // Retrieve call info from intent
            String callUuid = intent.getStringExtra("EXTRA_CALL_UUID");
            String callerName = intent.getStringExtra("EXTRA_CALLER_NAME");
            String callerNumber = intent.getStringExtra("EXTRA_CALLER_NUMBER");

            Log.i(TAG, "Incoming call - UUID: " + callUuid + ", Caller: " + callerName + ", Number: " + callerNumber);

            // Get the SharedPreferences
            SharedPreferences preferences = this.getSharedPreferences("ClevertyPreferences", Context.MODE_PRIVATE);
            // The default is false, so a device where the flag was never stored takes the
            // no-Telecom branch.
            boolean hasTelecom = preferences.getBoolean("hasTelecom", false);

            if (hasTelecom) {

            // Initialize TelecomManager and PhoneAccountHandle inside the service
            TelecomInitializer.getInstance().initializeTelecomManager(this);
            // The manager and handle come from the singleton that the call above just filled. This
            // call re-registers the phone account each time.
            TelecomManager telecomManager = TelecomInitializer.getInstance().getTelecomManager();
            PhoneAccountHandle handle = TelecomInitializer.getInstance().getPhoneAccountHandle();

            if (telecomManager != null && handle != null) {
                // Create and populate the extras bundle
                Bundle extras = new Bundle();
                // The caller number becomes the tel: address that Telecom shows for the incoming
                // call. Without one, VoiceConnection's default number is shown.
                if (callerNumber != null) {
                    Uri addressUri = Uri.fromParts("tel", callerNumber, null);
                    // Telecom hands this bundle to the connection service behind the handle when
                    // it creates the incoming connection.
                    extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, addressUri);
                }
                extras.putString("EXTRA_CALLER_NAME", callerName);
                extras.putString("EXTRA_CALLER_NUMBER", callerNumber);
                extras.putString("uuid", callUuid);

                try {
                    // Add the new incoming call, triggering the native Telecom UI
                    telecomManager.addNewIncomingCall(handle, extras);
                    Log.i(TAG, "Incoming extra data: " + extras.toString());
                } catch (SecurityException e) {
                    // The failure is only logged, and the app launch below still runs.
                    Log.e(TAG, "SecurityException: " + e.getMessage());
                }
            } else {
                Log.e(TAG, "TelecomManager or PhoneAccountHandle is null");
            }
        }else{
                Log.e(TAG, "TelecomManager feature is not available on this device " + TAG);
            }

            // Bring the app to the foreground
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launchIntent != null) {
                // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP drops
                // any activities above an existing instance of the launch activity.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. Request
                // code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
                // extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                try {
                    pendingIntent.send();  // Bring the app to the foreground
                } catch (PendingIntent.CanceledException e) {
                    Log.e(TAG, "PendingIntent was canceled: " + e.getMessage());
                }
            }
        }

        // If the process is killed, the system does not restart the service until a new intent
        // arrives, so a call is never replayed with a null intent.
        return START_NOT_STICKY;
    }

}
