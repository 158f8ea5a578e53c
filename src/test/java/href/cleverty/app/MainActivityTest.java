/*
 * Robolectric tests of what MainActivity does when it starts. It asks for READ_PHONE_NUMBERS with
 * request code 100, unless the permission is already granted. Once granted, it registers one phone
 * account with id "Cleverty" for VoiceConnectionService and stores hasTelecom in
 * ClevertyPreferences. It then opens the Telecom account settings, using the generic action or, on
 * Samsung, a fixed component. Most tests start through Launch.startMainActivity; those that must
 * see the request unanswered build the activity directly.
 */
package href.cleverty.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTelecomManager;

/** Job 1, the start: MainActivity asks for READ_PHONE_NUMBERS, registers the phone account and records hasTelecom. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowTelecomManager telecom() {
        return shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
    }

    private SharedPreferences preferences() {
        return app.getSharedPreferences("ClevertyPreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void grantedPermissionRegistersAccountStoresHasTelecomAndAsksToEnableIt() {
        Launch.startMainActivity(true);

        // get(0) throws if no account was registered, so it also checks that registration
        // happened.
        PhoneAccountHandle handle = telecom().getAllPhoneAccounts().get(0).getAccountHandle();
        assertEquals(1, telecom().getAllPhoneAccountsCount());
        assertEquals("Cleverty", handle.getId());
        assertEquals(VoiceConnectionService.class.getName(), handle.getComponentName().getClassName());
        assertTrue(preferences().getBoolean("hasTelecom", false));
        // After startup, the first activity opened is the settings screen where the user enables
        // the new account.
        assertEquals(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void onSamsungTheTelecomSettingsComponentIsOpened() {
        // The manufacturer must be set before the activity is built, because it is read when the
        // activity starts.
        ShadowBuild.setManufacturer("Samsung");
        Launch.startMainActivity(true);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.server.telecom", opened.getComponent().getPackageName());
        assertEquals("com.android.server.telecom.settings.EnableAccountPreferenceActivity", opened.getComponent().getClassName());
    }

    @Test
    public void withoutPermissionItAsksWithCode100AndWaits() {
        // Built without Launch, so the permission dialog stays unanswered and the activity's state
        // before the answer can be seen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_NUMBERS}, request.requestedPermissions);
        assertEquals(0, telecom().getAllPhoneAccountsCount());
        // contains, not getBoolean, so that a stored false would also fail: nothing may be written
        // before the answer.
        assertFalse(preferences().contains("hasTelecom"));
    }

    @Test
    public void alreadyGrantedPermissionRegistersWithoutAsking() {
        // The grant is made before the activity exists, so it finds the permission already
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A null last request means the activity never asked.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, telecom().getAllPhoneAccountsCount());
        assertTrue(preferences().getBoolean("hasTelecom", false));
    }

    @Test
    public void deniedPermissionStoresNoTelecom() {
        Launch.startMainActivity(false);

        assertEquals(0, telecom().getAllPhoneAccountsCount());
        // The default true makes this pass only if false was actually stored, not merely left out.
        assertFalse(preferences().getBoolean("hasTelecom", true));
    }
}
