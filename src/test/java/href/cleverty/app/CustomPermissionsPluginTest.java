/*
 * Robolectric tests of CustomPermissions.requestPermission, called by name through
 * BridgeActivity.callPluginMethod as the web side would call it. Every answer is appended to
 * answers, as "resolved" or "rejected: " plus the message, so a test can check both the order and
 * the number of answers. start launches MainActivity with READ_PHONE_NUMBERS already granted, so
 * the activity's own request is answered before each test. Launch.answerPermissionRequest then
 * plays the Android dialog for each plugin request.
 */
package href.cleverty.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 2: CustomPermissions.requestPermission called from the web side through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class CustomPermissionsPluginTest {

    /**
     * Stays empty while a request waits for the dialog; one entry is added per answer.
     */
    private final List<String> answers = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void start() {
        activity = Launch.startMainActivity(true);
    }

    private void requestPermission(JSONObject data) {
        activity.callPluginMethod("CustomPermissions", "requestPermission", data,
                (resolved, message) -> answers.add(resolved ? "resolved" : "rejected: " + message));
    }

    private String[] lastRequested() {
        // Robolectric keeps only the latest request, so this shows whether anything was asked
        // after startup.
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    }

    @Test
    public void grantedAliasResolvesWithoutAsking() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        requestPermission(new JSONObject().put("permission", "camera"));

        assertEquals(List.of("resolved"), answers);
        // The last request is still MainActivity's READ_PHONE_NUMBERS from startup, which shows
        // that a granted alias caused no new request.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_NUMBERS}, lastRequested());
    }

    @Test
    public void missingAliasAsksAndAnswersFromAndroidsAnswer() throws Exception {
        requestPermission(new JSONObject().put("permission", "microphone"));
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, lastRequested());
        // Nothing is answered until the dialog is.
        assertEquals(List.of(), answers);
        // The denial reaches BridgeActivity.onRequestPermissionsResult, which runs the plugin's
        // permission callback, and that callback rejects the call.
        Launch.answerPermissionRequest(activity, false);
        assertEquals(List.of("rejected: Permission denied"), answers);

        // A second request for the same alias asks again after a denial, and a grant this time
        // resolves.
        requestPermission(new JSONObject().put("permission", "microphone"));
        Launch.answerPermissionRequest(activity, true);
        assertEquals(List.of("rejected: Permission denied", "resolved"), answers);
    }

    @Test
    public void bluetoothAsksForItsFivePermissionsTogether() throws Exception {
        requestPermission(new JSONObject().put("permission", "bluetooth"));

        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE}, lastRequested());
    }

    @Test
    public void callWithoutAliasIsRejected() {
        // Without the "permission" key, PluginCall.getString gives null, and the call is expected
        // to be rejected without asking Android.
        requestPermission(new JSONObject());

        assertEquals(List.of("rejected: No permission alias provided"), answers);
    }
}
