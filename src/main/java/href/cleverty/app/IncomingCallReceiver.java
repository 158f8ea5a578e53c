/*
 * Receives the ACTION_INCOMING_CALL broadcast and copies its UUID, caller name and number extras
 * onto an ACTION_SHOW_INCOMING_CALL_UI intent that starts CallNotificationService. After starting
 * the service, it looks for a serializable "attributeMap" extra and logs its contents under a call
 * action name. A null intent, or one with any other action, is ignored.
 */
package href.cleverty.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;

public class IncomingCallReceiver extends BroadcastReceiver {

    private static final String TAG = "IncomingCallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && "ACTION_INCOMING_CALL".equals(intent.getAction())) {
            Log.i(TAG, "Incoming call received in BroadcastReceiver");

            // A missing extra comes back as null and is copied through unchanged.
            // CallNotificationService adds a tel: address only when the number is non-null.
            String callUuid = intent.getStringExtra("EXTRA_CALL_UUID");
            String callerName = intent.getStringExtra("EXTRA_CALLER_NAME");
            String callerNumber = intent.getStringExtra("EXTRA_CALLER_NUMBER");

            Log.i(TAG, "Incoming call - UUID: " + callUuid + ", Caller: " + callerName + ", Number: " + callerNumber);

            // Start the service that shows the incoming call UI
            Intent serviceIntent = new Intent(context, CallNotificationService.class);
            // This action string and these extra keys must match the ones
            // CallNotificationService.onStartCommand reads, or the service skips its call
            // handling.
            serviceIntent.setAction("ACTION_SHOW_INCOMING_CALL_UI");
            serviceIntent.putExtra("EXTRA_CALL_UUID", callUuid);
            serviceIntent.putExtra("EXTRA_CALLER_NAME", callerName);
            serviceIntent.putExtra("EXTRA_CALLER_NUMBER", callerNumber);

            // The service is started before the attributeMap check, so a missing map never
            // prevents the call UI.
            context.startService(serviceIntent);

            Log.d(TAG, "[VoiceBroadcastReceiver][onReceive] " + intent.getAction());

            // getSerializableExtra returns a plain Serializable. Because of type erasure, the cast
            // to a String map is not checked at runtime.
            @SuppressWarnings("unchecked")
            HashMap<String, String> attributeMap = (HashMap<String, String>) intent.getSerializableExtra("attributeMap");

            if (attributeMap == null) {
                // With no map there is nothing more to log, so the receiver returns here after the
                // service has already been started.
                Log.w(TAG, "attributeMap is null");
                return;
            }

            // Each named case only logs the action name followed by the map's entries. Any action
            // not listed is logged at debug level in the default branch.
            switch (intent.getAction()) {
                case "ACTION_SHOW_INCOMING_CALL_UI": {
                    Log.i(TAG, "ACTION_SHOW_INCOMING_CALL_UI"+attributeMap.toString());
                    break;
                }
                case "ACTION_ANSWER_CALL": {
                    Log.i(TAG, "ACTION_ANSWER_CALL"+attributeMap.toString());
                    break;
                }
                case "ACTION_ONGOING_CALL": {
                    Log.i(TAG, "ACTION_ONGOING_CALL"+attributeMap.toString());
                    break;
                }
                case "ACTION_END_CALL": {
                    Log.i(TAG, "ACTION_END_CALL"+attributeMap.toString());
                    break;
                }
                case "ACTION_MUTE_CALL": {
                    Log.i(TAG, "ACTION_MUTE_CALL"+attributeMap.toString());
                    break;
                }
                case "ACTION_UNMUTE_CALL": {
                    Log.i(TAG, "ACTION_UNMUTE_CALL"+attributeMap.toString());
                    break;
                }
                case "ACTION_HOLD_CALL": {
                    Log.i(TAG, "ACTION_HOLD_CALL"+attributeMap.toString());
                    break;
                }
                case "ACTION_UNHOLD_CALL": {
                    Log.i(TAG, "ACTION_UNHOLD_CALL"+attributeMap.toString());
                    break;
                }
                case "ACTION_DTMF_TONE": {
                    Log.i(TAG, "ACTION_DTMF_TONE"+attributeMap.toString());
                    break;
                }
                case "ACTION_CHECK_REACHABILITY": {
                    Log.i(TAG, "ACTION_CHECK_REACHABILITY"+attributeMap.toString());
                    break;
                }
                case "ACTION_ON_CREATE_CONNECTION_FAILED": {
                    Log.i(TAG, "ACTION_ON_CREATE_CONNECTION_FAILED"+attributeMap.toString());
                    break;
                }
                case "ACTION_DID_CHANGE_AUDIO_ROUTE": {
                    Log.i(TAG, "ACTION_DID_CHANGE_AUDIO_ROUTE"+attributeMap.toString());
                    break;
                }
                case "ACTION_ON_SILENCE_INCOMING_CALL": {
                    Log.i(TAG, "ACTION_ON_SILENCE_INCOMING_CALL"+attributeMap.toString());
                    break;
                }
                case "ACTION_WAKE_APP": {
                    Log.i(TAG, "ACTION_WAKE_APP"+attributeMap.toString());
                    break;
                }
                case "ACTION_AUDIO_SESSION": {
                    Log.i(TAG, "ACTION_AUDIO_SESSION"+attributeMap.toString());
                    break;
                }
                default:
                    Log.d(TAG, "[VoiceBroadcastReceiver] Unknown action: " + intent.getAction());
                    break;
            }
        }
    }
}
