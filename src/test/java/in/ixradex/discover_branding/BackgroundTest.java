/*
 * Robolectric tests for three background paths. A push message starts DSServices. The launcher's
 * recurring alarm runs jobService. A phone-state broadcast drives the call receiver. Each test
 * starts from AppState.signedIn, so a stored user and cached geo data exist. AppState.idleUntil
 * runs the main looper while the app's threads talk to the stub server. Uploaded logs are checked
 * against the stub server's own records through serverLogs and hasLog. The licence refusal is
 * checked by the stored user disappearing.
 */
package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /** The log records the stub server keeps for this device (read from the server's own CoreApi, outside Robolectric's sandbox). */
    static JSONArray serverLogs() throws Exception {
        // Called by reflection with the device id from AppState; the String it returns is parsed
        // as a JSON array of records, each with event and data fields.
        return new JSONArray((String) ClassLoader.getSystemClassLoader().loadClass("stubserver.CoreApi")
                .getMethod("logs", String.class).invoke(null, AppState.DEVICE_ID));
    }

    /**
     * True only when one record matches both the event and the data exactly; an empty array gives
     * false.
     */
    static boolean hasLog(JSONArray logs, String event, String data) throws Exception {
        for (int i = 0; i < logs.length(); i++) {
            if (logs.getJSONObject(i).getString("event").equals(event) && logs.getJSONObject(i).getString("data").equals(data)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void afterAMessageDSServicesUploadsTheSavedLogsAndStops() throws Exception {
        Context context = AppState.signedIn();
        mCons.isNetworkAvailable = true;
        // A nanosecond stamp makes the saved data values unique, so records left on the shared
        // server by earlier runs cannot satisfy the checks below.
        String stamp = String.valueOf(System.nanoTime());
        assertTrue(MyLogData.save(context, "Gallery", "download", "frames-" + stamp));
        Thread.sleep(5);
        assertTrue(MyLogData.save(context, "SMS", "schedule", "sms-" + stamp));
        // A push message of an unknown type is delivered through PushMessageTest.receive, and the
        // service intent it starts is taken from the shadow to build DSServices below.
        Intent started = shadowOf(PushMessageTest.receive("fcmData", "{\"type\":\"unknown\",\"data\":{}}")).getNextStartedService();

        ServiceController<DSServices> services = Robolectric.buildService(DSServices.class, started).create().startCommand(0, 1);

        // The service has already stopped itself, so the upload is checked by polling the server,
        // not through the service.
        assertTrue(shadowOf(services.get()).isStoppedBySelf());
        // idleUntil gives null if the condition is still false after its 200 rounds of 50 ms,
        // which fails assertNotNull.
        assertNotNull("logs not uploaded", AppState.idleUntil(() -> {
            try {
                JSONArray logs = serverLogs();
                return hasLog(logs, "download", "frames-" + stamp) && hasLog(logs, "schedule", "sms-" + stamp);
            } catch (Exception e) {
                // Checked exceptions from the reflective call cannot leave a Supplier, so they are
                // rethrown as an AssertionError.
                throw new AssertionError(e);
            }
        }));
        // Uploading the logs must leave the stored user readable.
        User user = new User();
        user.setUserData(new MFunctions(context).getUser(context));
        assertEquals("the stored user still reads", "Asha Rao", user.getName());
    }

    @Test
    public void theLaunchersRecurringJobAsksTheLicenceCheckAndTheRefusalRemovesTheStoredUser() throws Exception {
        Context context = AppState.signedIn();
        mCons.isNetworkAvailable = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // The alarm is polled for because it may be scheduled after setup returns.
        ShadowAlarmManager.ScheduledAlarm job = AppState.idleUntil(alarms::peekNextScheduledAlarm);
        assertNotNull("no job scheduled", job);
        // The alarm's PendingIntent must target jobService, with a data URI whose scheme-specific
        // part names the start action.
        Intent jobIntent = shadowOf(job.operation).getSavedIntent();
        assertEquals(jobService.class.getName(), jobIntent.getComponent().getClassName());
        assertEquals("ds-start-service", jobIntent.getData().getSchemeSpecificPart());

        // After firing, no alarm may remain scheduled; the service the alarm started is then
        // created and started by hand.
        alarms.fireAlarm(job);
        assertEquals(0, alarms.getScheduledAlarms().size());
        Robolectric.buildService(jobService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);

        // The condition stays Boolean.FALSE, which idleUntil treats as not done, until the refusal
        // has deleted the stored user.
        assertNotNull("stored user not removed", AppState.idleUntil(() -> new MFunctions(context).getUser(context) == null));
        // After it runs, the job must put a new alarm in place.
        assertNotNull("not scheduled again", AppState.idleUntil(alarms::peekNextScheduledAlarm));
    }

    @Test
    public void aPhoneStateBroadcastMakesTheCallReceiverFollowCallStates() throws Exception {
        Context context = AppState.signedIn();
        // idleUntil with a constant true runs the looper exactly once, so the broadcast is handled
        // before the call state changes.
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        AppState.idleUntil(() -> true);

        shadowOf(context.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "9822012345");

        // The receiver logs the numeric call state (1 is CALL_STATE_RINGING), then the number on
        // the next line, under the tag DS_CALL_RECEIVER.
        assertTrue(ShadowLog.getLogsForTag("DS_CALL_RECEIVER").stream()
                .anyMatch(log -> log.msg.equals("onCallStateChanged: 1\n9822012345")));
    }
}
