/*
 * Robolectric tests that hand pushes to the app's notification extension through
 * Launch.deliverPush, then check what the app did. They read the ClevertyStorage preferences, the
 * incoming calls the shadow TelecomManager holds, the VoiceConnection registered for each
 * meetingId, and the activities the app asked to open. Each test first calls
 * Launch.startMainActivity, and whether READ_PHONE_NUMBERS is granted there decides whether a call
 * rings through Telecom or only opens the app. That call must come before any push. push and
 * storage are package-visible because VoiceConnectionTest reuses them.
 */
package href.cleverty.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;

import androidx.core.app.NotificationCompat;

import com.onesignal.notifications.internal.Notification;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelecomManager;

/** Jobs 3 and 4: incoming-call and call-finished pushes, handed to the extension that the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class CallPushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the additional data of one push: the given type and meetingId, a fixed callerNumber
     * "+15550001", and user_to and user_from as nested objects. The incoming test expects the app
     * to store these objects as their JSON text, for example {"id":"to"}.
     */
    static JSONObject push(String type, String meetingId) throws Exception {
        return new JSONObject().put("type", type).put("meetingId", meetingId).put("callerNumber", "+15550001")
                .put("user_to", new JSONObject().put("id", "to")).put("user_from", new JSONObject().put("id", "from"));
    }

    /**
     * Reads the same file that Launch.showState prints as ClevertyStorage, in private mode.
     */
    static SharedPreferences storage(Context context) {
        return context.getSharedPreferences("ClevertyStorage", Context.MODE_PRIVATE);
    }

    private ShadowTelecomManager telecom() {
        // The shadow keeps the incoming calls the app adds, so tests can count them.
        return shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
    }

    /**
     * Takes the oldest intent not yet taken from the application's started-activity queue, so each
     * call uses up one entry. It throws NullPointerException if the queue is empty or the intent
     * has no component.
     */
    private String lastOpenedActivity() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /** The activity that the shown notification's full-screen intent opens. */
    private String fullScreenActivity(Notification shown) {
        // Runs the extender the app set on the notification over a fresh builder on channel
        // "calls", builds it, and reads the intent saved in the full-screen PendingIntent's
        // shadow. This throws if the app set no extender or no full-screen intent.
        return shadowOf(shown.getNotificationExtender().extend(new NotificationCompat.Builder(app, "calls")).build().fullScreenIntent)
                .getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void incomingWithTelecomRingsThroughTelecomAndBringsTheAppForward() throws Exception {
        Launch.startMainActivity(true);
        Launch.deliverPush(app, push("incoming", "meet-1"));

        SharedPreferences storage = storage(app);
        // While the call rings through Telecom, the call is expected to be stored as "inactive";
        // only answering makes it "active" (see VoiceConnectionTest).
        assertEquals("inactive", storage.getString("video_call", null));
        assertEquals("true", storage.getString("video_call_telecom", null));
        assertEquals("meet-1", storage.getString("video_call_meetingId", null));
        assertEquals("{\"id\":\"to\"}", storage.getString("video_call_user_to", null));
        assertEquals("{\"id\":\"from\"}", storage.getString("video_call_user_from", null));
        // Exactly one incoming call for one push, so the app must not add the call twice.
        assertEquals(1, telecom().getAllIncomingCalls().size());
        VoiceConnection connection = VoiceConnectionService.getConnection("meet-1");
        assertEquals(Connection.STATE_RINGING, connection.getState());
        // The caller number from the push becomes a tel: address, and the display name is a fixed
        // "Intercom" rather than anything from the push.
        assertEquals(Uri.fromParts("tel", "+15550001", null), connection.getAddress());
        assertEquals("Intercom", connection.getCallerDisplayName());
        assertEquals(MainActivity.class.getName(), lastOpenedActivity());
    }

    @Test
    public void incomingWithoutTelecomOpensTheAppOnly() throws Exception {
        Launch.startMainActivity(false);
        Notification shown = Launch.deliverPush(app, push("incoming", "meet-2"));

        // Without Telecom there is no ringing step, so the call is stored as "active" at once and
        // no connection exists for meet-2.
        assertEquals("active", storage(app).getString("video_call", null));
        assertEquals("false", storage(app).getString("video_call_telecom", null));
        assertTrue(telecom().getAllIncomingCalls().isEmpty());
        assertNull(VoiceConnectionService.getConnection("meet-2"));
        assertEquals(MainActivity.class.getName(), lastOpenedActivity());
        assertEquals(MainActivity.class.getName(), fullScreenActivity(shown));
    }

    @Test
    public void finishedWithTelecomDisconnectsAndRemovesTheCall() throws Exception {
        Launch.startMainActivity(true);
        Launch.deliverPush(app, push("incoming", "meet-3"));
        // The connection is kept before the finished push because the test expects getConnection
        // to return null afterwards, yet its final state must still be checked.
        VoiceConnection connection = VoiceConnectionService.getConnection("meet-3");

        Launch.deliverPush(app, push("finished", "meet-3"));

        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        // A call ended by a finished push is expected to disconnect with cause LOCAL, unlike a
        // user rejection, which gives REJECTED.
        assertEquals(DisconnectCause.LOCAL, connection.getDisconnectCause().getCode());
        assertNull(VoiceConnectionService.getConnection("meet-3"));
    }

    @Test
    public void finishedWithoutTelecomOpensTheApp() throws Exception {
        Launch.startMainActivity(false);
        Notification shown = Launch.deliverPush(app, push("finished", "meet-4"));

        // Without Telecom, a finished push is treated like an incoming one: the call is stored as
        // "active" and MainActivity opens, both directly and as the full-screen intent.
        assertEquals("active", storage(app).getString("video_call", null));
        assertEquals(MainActivity.class.getName(), lastOpenedActivity());
        assertEquals(MainActivity.class.getName(), fullScreenActivity(shown));
    }

    @Test
    public void pushWithoutAdditionalDataStoresNothing() throws Exception {
        Launch.startMainActivity(true);
        // With null, deliverPush leaves out the "a" key, so the notification has no additional
        // data. The app must then write nothing and ring nothing.
        Launch.deliverPush(app, null);

        assertTrue(storage(app).getAll().isEmpty());
        assertTrue(telecom().getAllIncomingCalls().isEmpty());
    }

    @Test
    public void incomingCallWithoutANumberRingsUnderTheDefaultNumber() {
        Launch.startMainActivity(true);
        // Skips the push and broadcasts straight to IncomingCallReceiver with only a call id and
        // no number. runAndroid then delivers the broadcast and runs any service it starts.
        app.sendBroadcast(new Intent(app, IncomingCallReceiver.class).setAction("ACTION_INCOMING_CALL").putExtra("EXTRA_CALL_UUID", "meet-5"));
        Launch.runAndroid(app);

        // The expected fallback address when no callerNumber is given.
        assertEquals(Uri.fromParts("tel", "+1 (555) 010-0199", null), VoiceConnectionService.getConnection("meet-5").getAddress());
    }
}
