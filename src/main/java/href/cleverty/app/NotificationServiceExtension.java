package href.cleverty.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telecom.TelecomManager;
import android.util.Log;

import com.onesignal.notifications.INotificationReceivedEvent;
import com.onesignal.notifications.INotificationServiceExtension;

import org.json.JSONObject;

/**
 * Push notification hook that stores call data in ClevertyStorage. For "incoming" and "finished"
 * types it goes through Telecom or brings the app forward, depending on hasTelecom.
 */
public class NotificationServiceExtension implements INotificationServiceExtension {

    private static final String TAG = "NotificationService";

    @Override
    public void onNotificationReceived(INotificationReceivedEvent event) {
        Log.i(TAG, "Received Notification Event: " + event.toString());

        // Extract additional data from the notification
        JSONObject notificationData = event.getNotification().getAdditionalData();
        Log.i(TAG, "Received Notification Data: " + notificationData);

        // Without additional data nothing is stored and no call is handled.
        if (notificationData != null) {
            // Extract required fields
            String type = notificationData.optString("type", "");
            // Missing fields become empty strings. An unknown type still overwrites the stored
            // call values but reaches neither branch below.
            String uuid_room = notificationData.optString("uuid_room", "");
            String meetingId = notificationData.optString("meetingId", "");
            String uuid_intercom = notificationData.optString("uuid_intercom", "");

            JSONObject userTo = notificationData.optJSONObject("user_to");
            JSONObject userFrom = notificationData.optJSONObject("user_from");

            // Log the extracted values
            Log.i("JSONObject user_to", "user_to: " + userTo);
            Log.i("JSONObject user_from", "user_from: " + userFrom);

            // Save to SharedPreferences
            SharedPreferences preferences = event.getContext().getSharedPreferences("ClevertyStorage", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("video_call_type", type); // "incoming" or "finished"
            editor.putString("video_call_room", uuid_room); // room UUID
            editor.putString("video_call_meetingId", meetingId); // Meeting ID
            editor.putString("video_call_uuid_intercom", uuid_intercom); // Intercom UUID
            // Writing null through putString removes the key, so a stale user object does not
            // survive a notification without one.
            editor.putString("video_call_user_to", userTo != null ? userTo.toString() : null); // Store user_to as string
            editor.putString("video_call_user_from", userFrom != null ? userFrom.toString() : null); // Store user_from as string

            // Get the SharedPreferences
            SharedPreferences sharedPreferences = event.getContext().getSharedPreferences("ClevertyPreferences", Context.MODE_PRIVATE);
            boolean hasTelecom = sharedPreferences.getBoolean("hasTelecom", false);

            if (hasTelecom) {
                editor.putString("video_call", "inactive");  // Default status when not in a call
                editor.putString("video_call_telecom", "true"); // Save the telecom status

            } else {
                editor.putString("video_call", "active");  // Without telecom the call is handled in the app
                editor.putString("video_call_telecom", "false"); // Save the telecom status

            }

            // All the values above are committed together, and apply() returns before the disk
            // write finishes.
            editor.apply(); // Apply changes




            // Handle the notification type
            if (type.equals("incoming")) {
                // Extract your notification payload
                String callerNumber = notificationData.optString("callerNumber", "+1 (555) 010-0199");

                // Get the SharedPreferences
                 sharedPreferences = event.getContext().getSharedPreferences("ClevertyPreferences", Context.MODE_PRIVATE);
                 hasTelecom = sharedPreferences.getBoolean("hasTelecom", false);

                if (hasTelecom) {

                // Handle the incoming call
                Intent intent = new Intent(event.getContext(), IncomingCallReceiver.class);
                intent.setAction("ACTION_INCOMING_CALL");
                // The meetingId, not the "uuid" field, becomes the call id. endCall looks the
                // connection up by the same meetingId, so both places must keep using it.
                intent.putExtra("EXTRA_CALL_UUID", meetingId);
                intent.putExtra("EXTRA_CALLER_NAME", "Intercom");
                intent.putExtra("EXTRA_CALLER_NUMBER", callerNumber);




                // Send the broadcast immediately
                event.getContext().sendBroadcast(intent);
                Log.i(TAG, "Incoming call broadcast sent.");

                } else {
                    // Fallback logic for unsupported telecom
                    Intent foregroundIntent = event.getContext().getPackageManager().getLaunchIntentForPackage(event.getContext().getPackageName());
                    if (foregroundIntent != null) {
                        // NEW_TASK is required because this context is not an activity.
                        // REORDER_TO_FRONT brings an existing instance forward instead of stacking
                        // a new one.
                        foregroundIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        event.getContext().startActivity(foregroundIntent);  // Bring the app to the foreground
                        // From Android 10 a start from the background is blocked, so the push's
                        // notification also opens the app as a full-screen intent.
                        PendingIntent fullScreenIntent = PendingIntent.getActivity(event.getContext(), 0, foregroundIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        event.getNotification().setExtender(builder -> builder.setFullScreenIntent(fullScreenIntent, true));
                    }
                }
            }

            // Handle a finished call
            if (type.equals("finished")) {
                Log.i(TAG, "Call finished, disconnecting...");
                 sharedPreferences = event.getContext().getSharedPreferences("ClevertyPreferences", Context.MODE_PRIVATE);
                 hasTelecom = sharedPreferences.getBoolean("hasTelecom", false);

                // With Telecom the system call is ended. Without it the app is brought forward so
                // it can react to the stored state.
                if (hasTelecom) {

               // Disconnect the call using VoiceConnectionService
               endCall(event.getContext(), meetingId);

                } else {
               // Update the 'video_call' parameter in ClevertyStorage
               SharedPreferences clevertyStorage = event.getContext().getSharedPreferences("ClevertyStorage", Context.MODE_PRIVATE);
               SharedPreferences.Editor clevertyStorageEditor = clevertyStorage.edit();
               clevertyStorageEditor.putString("video_call", "active"); // Set the 'video_call' to active
               clevertyStorageEditor.apply(); // Apply the changes


               // Fallback logic for unsupported telecom
               Intent foregroundIntent = event.getContext().getPackageManager().getLaunchIntentForPackage(event.getContext().getPackageName());
               if (foregroundIntent != null) {
                   foregroundIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                   event.getContext().startActivity(foregroundIntent);  // Bring the app to the foreground
                   PendingIntent fullScreenIntent = PendingIntent.getActivity(event.getContext(), 0, foregroundIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                   event.getNotification().setExtender(builder -> builder.setFullScreenIntent(fullScreenIntent, true));
               }
                }

            }
        } else {
            Log.e(TAG, "Received null AdditionalData in the notification");
        }
    }



    /**
     * Ends the connection registered under the given id and removes it from
     * VoiceConnectionService. If there is no TelecomManager, the service is unavailable or the id
     * is unknown, it only logs.
     */
    private void endCall(Context context, String callUuid) {
        // Retrieve the TelecomManager from the provided context
        Log.e(TAG, "End Call method called.");
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

        if (telecomManager != null) {
            Log.e(TAG, "End Call telecomManager");
            Log.e(TAG, "End Call uuid "+callUuid);

            // Check if VoiceConnectionService is available
            if (VoiceConnectionService.isAvailable()) {
                Log.e(TAG, "End Call isAvailable ");
                // Get the active connection using the provided UUID and disconnect it
                VoiceConnection connection = VoiceConnectionService.getConnection(callUuid);
                if (connection != null) {
                    connection.onDisconnect(); // Disconnect the call
                    VoiceConnectionService.removeConnection(callUuid); // Remove the connection
                    Log.i(TAG, "Call disconnected successfully.");
                } else {
                    Log.e(TAG, "No active connection found for UUID: " + callUuid);
                }
            } else {
                Log.e(TAG, "VoiceConnectionService is not available.");
            }
        } else {
            Log.e(TAG, "TelecomManager is null.");
        }
    }

}
