/*
 * Plays Android's part for the app under Robolectric, both as a hand-run entry point (start) and
 * as helpers for the other tests. startMainActivity lets Telecom take calls, builds MainActivity
 * and answers its permission request. deliverPush hands a push to the manifest's OneSignal
 * extension. answerPermissionRequest plays the permission dialog. runAndroid drains broadcasts and
 * started services. deliverPush and answerPermissionRequest both end in runAndroid, so whatever
 * the app queued has run before they return and tests can assert at once.
 */
package href.cleverty.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.telecom.TelecomManager;

import com.onesignal.core.internal.time.impl.Time;
import com.onesignal.notifications.INotificationServiceExtension;
import com.onesignal.notifications.internal.Notification;
import com.onesignal.notifications.internal.NotificationReceivedEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.Arrays;
import java.util.UUID;

/**
 * Starts the app under Robolectric, as Android would: not a test (surefire's default pattern
 * leaves it out), run with
 * {@code mvn -q test -Dtest=Launch [-Dphone.permission=denied] [-Dpush='{...}' or '[{...}, ...]']}.
 * It plays Android's part, and OneSignal's for each push (its additional data), and no more.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        // Sends Robolectric's Log output to the console, next to the "Launch:" lines.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted unless the property is exactly "denied", which includes when
        // it is not set at all.
        startMainActivity(!"denied".equals(System.getProperty("phone.permission")));
        showState(app);

        String push = System.getProperty("push");
        if (push != null) {
            // A single object is wrapped so that one loop serves both forms: {"type":"incoming"}
            // becomes [{"type":"incoming"}]. trim is used only for the test, and the string is
            // parsed as given.
            JSONArray payloads = new JSONArray(push.trim().startsWith("[") ? push : "[" + push + "]");
            for (int i = 0; i < payloads.length(); i++) {
                System.out.println("Launch: push " + payloads.getJSONObject(i));
                deliverPush(app, payloads.getJSONObject(i));
                // Printing the state after each push also empties the started-activity queue, so
                // each push shows only what it opened itself.
                showState(app);
            }
        }
    }

    /** Lets Telecom take calls, starts MainActivity and answers its READ_PHONE_NUMBERS request. */
    static MainActivity startMainActivity(boolean grantPhoneNumbers) {
        TelecomManager telecom = (TelecomManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELECOM_SERVICE);
        // Lets the shadow TelecomManager allow the app's call requests, such as adding an incoming
        // call, which the call tests rely on.
        shadowOf(telecom).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        // setup runs create, start and resume, as Android does at launch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Launch: MainActivity created and resumed");
        answerPermissionRequest(activity, grantPhoneNumbers);
        return activity;
    }

    /** Answers the activity's pending permission request as the user would, in Android's permission dialog. */
    static void answerPermissionRequest(Activity activity, boolean granted) {
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        // Does nothing if no activity was started for a result, or if that activity is not the
        // permission dialog. This covers MainActivity when the permission is already granted.
        // Either way, one for-result entry is used up.
        if (dialog == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.intent.getAction())) {
            return;
        }
        String[] permissions = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (granted) {
            // The grant is made before the result is delivered, so checkSelfPermission in the
            // app's callback already sees it.
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        }
        int[] results = new int[permissions.length];
        // Every permission in the request gets the same answer; for example, all five bluetooth
        // permissions are granted or all are denied.
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        System.out.println("Launch: " + (granted ? "granted " : "denied ") + Arrays.toString(permissions));
        // A permission request is sent as a for-result activity, so a RESULT_OK carrying the names
        // and results is what the activity routes to onRequestPermissionsResult, as the tests rely
        // on.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        runAndroid(activity.getApplication());
    }

    /**
     * Hands a push (its additional data, or none) to the class that the manifest's meta-data
     * com.onesignal.NotificationServiceExtension names, in an event made by OneSignal's own classes.
     * Returns the notification that OneSignal then shows.
     */
    static Notification deliverPush(Application app, JSONObject additionalData) throws Exception {
        // Loads the extension class named in the manifest meta-data and creates it with its
        // no-argument constructor. This throws if the entry or the constructor is missing.
        Bundle metaData = app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        INotificationServiceExtension extension = (INotificationServiceExtension) Class
                .forName(metaData.getString("com.onesignal.NotificationServiceExtension"))
                .getDeclaredConstructor().newInstance();
        // Builds OneSignal's "custom" object: "i" is a random id, so every push is distinct, and
        // "a" holds the additional data. custom is stored as a string inside the payload, for
        // example {"custom":"{\"i\":\"…\",\"a\":{…}}"}, which Notification parses.
        JSONObject custom = new JSONObject().put("i", UUID.randomUUID().toString());
        if (additionalData != null) {
            custom.put("a", additionalData);
        }
        JSONObject payload = new JSONObject().put("custom", custom.toString());
        Notification notification = new Notification(payload, new Time());
        extension.onNotificationReceived(new NotificationReceivedEvent(app, notification));
        runAndroid(app);
        // Returns the same object that was given to the event, so callers can read the extender
        // that the extension set on it.
        return notification;
    }

    /** Delivers pending broadcasts and runs each started service as Android would, until none is left. */
    static void runAndroid(Application app) {
        // Idling the main looper runs posted work and delivers pending broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        // Loops because a service, or a broadcast it causes, may start further services. Each
        // intent is taken off the queue, so the loop ends once none is left.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                // Only create and onStartCommand are run, with flags 0 and start id 1. The service
                // is never bound or destroyed.
                Robolectric.buildService(serviceClass, service).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                // A started intent that names a class not on the classpath is a setup error, so
                // the run stops here.
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Printing is all this does, apart from using up the started-activity queue, so a later
     * getNextStartedActivity sees only newer intents.
     */
    private static void showState(Application app) {
        System.out.println("Launch: ClevertyPreferences " + app.getSharedPreferences("ClevertyPreferences", Context.MODE_PRIVATE).getAll());
        System.out.println("Launch: ClevertyStorage " + app.getSharedPreferences("ClevertyStorage", Context.MODE_PRIVATE).getAll());
        Intent opened;
        while ((opened = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("Launch: asked to open " + opened);
        }
    }
}
