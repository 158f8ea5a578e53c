/*
 * Represents one incoming call to Android telecom: the constructor fills in the caller details and
 * puts the call into the ringing state, and telecom's callbacks drive it from there. Answering
 * writes a "video_call" = "active" flag to the "ClevertyStorage" preferences, ends and destroys
 * the telecom call, then opens the app's launcher activity. Disconnect and reject only end the
 * call, with a local or a rejected cause. The remaining overrides forward to the base class and
 * log. The uuid field is stored but not read in this class.
 */
package href.cleverty.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.util.Log;

/**
 * Telecom connection for an incoming call. It rings as soon as it is built, and answering ends it
 * in telecom and opens the app instead.
 */
public class VoiceConnection extends Connection {

    private static final String TAG = "VoiceConnection";


  /**
   * Used by onAnswer for both the preferences write and the activity launch; the service passes
   * the application context.
   */
  private Context context;
    private String uuid;
    private String callerName;
    private String callerNumber;

    public VoiceConnection(Context context, String uuid, String callerName, String callerNumber) {
        this.context = context;
        this.uuid = uuid;
        // Null caller details are replaced with fixed defaults, so the address and display name
        // are never built from null; a request without a caller name shows "Intercom".
        this.callerName = callerName != null ? callerName : "Intercom";
        this.callerNumber = callerNumber != null ? callerNumber : "+1 (555) 010-0199";

        // This must run after the fields are assigned, because it reads callerName and
        // callerNumber.
        initializeConnection();
    }
    @Override
    public void onAnswer() {
        super.onAnswer();
        Log.d(TAG, "Call answered");
        
        // Store call state
        SharedPreferences prefs = context.getSharedPreferences("ClevertyStorage", Context.MODE_PRIVATE);
        // The flag is written before the app is launched; apply updates memory at once and writes
        // to disk in the background.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("video_call", "active");
        editor.apply();
        
        // Disconnect the telecom call
        setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        destroy();
        
        // Launch the app
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage returns null when the package has no launcher activity; the
        // answer then only ends the call.
        if (launchIntent != null) {
            // NEW_TASK is required to start an activity from a non-activity context;
            // REORDER_TO_FRONT brings an existing instance forward rather than stacking a new one.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(launchIntent);
        }
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        Log.d(TAG, "Call disconnected");
        setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        destroy();
    }

    @Override
    public void onReject() {
        super.onReject();
        Log.d(TAG, "Call rejected");
        // A REJECTED cause lets telecom record the call as declined, rather than as ended locally.
        setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
        destroy();
    }

    private void initializeConnection() {
        Log.d(TAG, "setCallerDisplayName: " + callerName);
        Log.d(TAG, "setAddress: " + callerNumber);
        // OR-ing keeps any capabilities already set and adds hold.
        setConnectionCapabilities(this.getConnectionCapabilities() | Connection.CAPABILITY_HOLD);
        // The raw number string becomes a tel URI; PRESENTATION_ALLOWED lets the system display
        // both the number and the name.
        setAddress(Uri.fromParts("tel", callerNumber, null), android.telecom.TelecomManager.PRESENTATION_ALLOWED);
        setCallerDisplayName(callerName, android.telecom.TelecomManager.PRESENTATION_ALLOWED);
        // The incoming connection rings until the user answers or rejects it.
        setRinging();
    }

    @Override
    public void onCallEvent(String event, Bundle extras) {
        super.onCallEvent(event, extras);
        Log.d(TAG, "[VoiceConnection] onCallEvent called, event: " + event);
    }

    @Override
    public void onDeflect(Uri address) {
        super.onDeflect(address);
        Log.d(TAG, "[VoiceConnection] onDeflect called, address: " + address);
    }

    @Override
    public void onHandoverComplete() {
        super.onHandoverComplete();
        Log.d(TAG, "[VoiceConnection] onHandoverComplete called");
    }

    @Override
    public void onPostDialContinue(boolean proceed) {
        super.onPostDialContinue(proceed);
        Log.d(TAG, "[VoiceConnection] onPostDialContinue called, proceed: " + proceed);
    }

    @Override
    public void onPullExternalCall() {
        super.onPullExternalCall();
        Log.d(TAG, "[VoiceConnection] onPullExternalCall called");
    }

    @Override
    public void onSeparate() {
        super.onSeparate();
        Log.d(TAG, "[VoiceConnection] onSeparate called");
    }

    @Override
    public void onStateChanged(int state) {
        super.onStateChanged(state);
        Log.d(TAG, "[VoiceConnection] onStateChanged called, state: " + state);
    }

    @Override
    public void onSilence() {
        // The base onSilence exists only from Q onward, so on older versions the method returns
        // without calling it or logging.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        super.onSilence();
        Log.d(TAG, "[VoiceConnection] onSilence called");
    }

    @Override
    public void onStopDtmfTone() {
        super.onStopDtmfTone();
        Log.d(TAG, "[VoiceConnection] onStopDtmfTone called");
    }

    @Override
    public void onStopRtt() {
        super.onStopRtt();
        Log.d(TAG, "[VoiceConnection] onStopRtt called");
    }
}
