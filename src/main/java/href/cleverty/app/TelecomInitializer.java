/*
 * A process-wide holder for the TelecomManager and for the PhoneAccountHandle that points Telecom
 * at VoiceConnectionService. initializeTelecomManager builds the handle, fetches the system
 * TelecomManager and registers a call-provider PhoneAccount; if the account is not enabled, it
 * opens a system settings screen so the user can enable it. It must run before the getters are
 * used, since they return whatever the last initialization stored. MainActivity and
 * CallNotificationService both call it, and failures surface as UnsupportedOperationException.
 */
package href.cleverty.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

public class TelecomInitializer {

    private static final String TAG = "TelecomInitializer";
    /**
     * Created on the first getInstance call and then shared for the life of the process.
     */
    private static TelecomInitializer instance;
    private TelecomManager telecomManager;
    private PhoneAccountHandle phoneAccountHandle;

    // Private constructor to ensure singleton behavior
    private TelecomInitializer() {}

    public static TelecomInitializer getInstance() {
        if (instance == null) {
            instance = new TelecomInitializer();
        }
        return instance;
    }

    public void initializeTelecomManager(Context context) {
        Log.i(TAG, "Initializing TelecomManager");

        // Initialize PhoneAccountHandle with the ComponentName and account ID
        ComponentName componentName = new ComponentName(context, VoiceConnectionService.class);
        // The app name serves as the account ID, label and short description. The handle is
        // therefore the same on every call, and re-registering updates the one account instead of
        // adding another.
        String accountId = context.getString(R.string.app_name);  // Use app_name as account ID
        phoneAccountHandle = new PhoneAccountHandle(componentName, accountId);

        // Get the TelecomManager from the system service
        telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

        if (telecomManager != null && phoneAccountHandle != null) {
            // Create the PhoneAccount
            PhoneAccount phoneAccount = PhoneAccount.builder(phoneAccountHandle, accountId)
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER)
                    .setShortDescription(accountId)
                    .build();

            try {
                // Register the PhoneAccount
                telecomManager.registerPhoneAccount(phoneAccount);
                Log.d(TAG, "PhoneAccount registered successfully.");

                // Check if PhoneAccount is enabled, if not, prompt the user to enable it
                if (!telecomManager.getPhoneAccount(phoneAccountHandle).isEnabled()) {
                    Log.i(TAG, "PhoneAccount is not enabled, attempting to enable");
                    enablePhoneAccount(context);
                } else {
                    Log.i(TAG, "PhoneAccount is already enabled");
                }
            } catch (UnsupportedOperationException e) {
                // Handle the case where telecom is not supported
                Log.e(TAG, "Failed to register PhoneAccount: " + e.getMessage());
                setTelecomAvailability(context, false);  // Telecom feature not available
                // The exception is rethrown after storing false so that callers such as
                // MainActivity can handle the failure as well.
                throw e;
            }
        } else {
            Log.e(TAG, "Failed to initialize TelecomManager or PhoneAccountHandle.");
            // MainActivity catches this exception and stores "hasTelecom" as false.
            throw new UnsupportedOperationException("TelecomManager feature is not available on this device");
        }
    }

    private void enablePhoneAccount(Context context) {
        if (telecomManager != null) {
            PhoneAccount phoneAccount = telecomManager.getPhoneAccount(phoneAccountHandle);

            if (phoneAccount != null && !phoneAccount.isEnabled()) {
                Log.i(TAG, "Enabling PhoneAccount");

                Intent intent;
                // On Samsung and OnePlus, the Telecom app's enable-account activity is opened
                // directly by component name. Other makers use the generic phone-accounts settings
                // action.
                if (Build.MANUFACTURER.equalsIgnoreCase("Samsung") || Build.MANUFACTURER.equalsIgnoreCase("OnePlus")) {
                    intent = new Intent();
                    // NEW_TASK lets the activity start from a non-activity context such as the
                    // service. MULTIPLE_TASK opens it in a new task even if one already exists.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    intent.setComponent(new ComponentName("com.android.server.telecom", "com.android.server.telecom.settings.EnableAccountPreferenceActivity"));
                } else {
                    intent = new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                }
                context.startActivity(intent);
            } else {
                Log.e(TAG, "PhoneAccount is either null or already enabled.");
            }
        } else {
            Log.e(TAG, "Failed to get TelecomManager for enabling PhoneAccount.");
        }
    }

    /**
     * This writes the same file and key as MainActivity's copy, and the readers of "hasTelecom"
     * depend on both staying identical.
     */
    private void setTelecomAvailability(Context context, boolean hasTelecom) {
        SharedPreferences preferences = context.getSharedPreferences("ClevertyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("hasTelecom", hasTelecom);
        editor.apply();
    }

    /**
     * Returns null until initializeTelecomManager has run.
     */
    public PhoneAccountHandle getPhoneAccountHandle() {
        return phoneAccountHandle;
    }

    public TelecomManager getTelecomManager() {
        return telecomManager;
    }
}
