/*
 * Robolectric tests of the user's choice in the Telecom call screen. ring starts MainActivity with
 * Telecom, delivers an incoming push for meet-9 and keeps its VoiceConnection. Each test then
 * calls the connection's callbacks directly, as Telecom would, and checks the stored call state
 * and the disconnect cause.
 */
package href.cleverty.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: the user answers or rejects the incoming call in the Telecom UI. */
@RunWith(RobolectricTestRunner.class)
public class VoiceConnectionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private VoiceConnection connection;

    @Before
    public void ring() throws Exception {
        Launch.startMainActivity(true);
        Launch.deliverPush(app, CallPushTest.push("incoming", "meet-9"));
        connection = VoiceConnectionService.getConnection("meet-9");
        // Empties the started-activity queue so the answer test sees only what onAnswer opens.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only what the answer opens is left to see
        }
    }

    @Test
    public void answerMarksTheCallActiveEndsItInTelecomAndOpensTheApp() {
        // Answering is expected to mark the call "active", then end the Telecom call itself with
        // cause LOCAL and bring MainActivity forward.
        connection.onAnswer();

        assertEquals("active", CallPushTest.storage(app).getString("video_call", null));
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertEquals(DisconnectCause.LOCAL, connection.getDisconnectCause().getCode());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rejectDisconnectsAsRejected() {
        connection.onReject();

        // Rejecting leaves the "inactive" value written while the call rang, and the disconnect
        // cause is expected to be REJECTED rather than LOCAL.
        assertEquals("inactive", CallPushTest.storage(app).getString("video_call", null));
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertEquals(DisconnectCause.REJECTED, connection.getDisconnectCause().getCode());
    }
}
