/*
 * Checks what MyFirebaseMessagingService.onNewToken does with a refreshed FCM token, both online
 * and offline. It asserts that the token is written to a local file and to shared preferences
 * through ExtraFunctions. When the mCons network flag is on, the token is sent to the stub server.
 * When it is off, the token is marked unsent, and the DSServices start that the service requests
 * sends it later. serverToken reads the server's own record, so the tests check what the server
 * holds rather than what the app recorded.
 */
package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    /**
     * "token for user id" as the stub server holds it for this device (read from the server's own CoreApi, outside
     * Robolectric's sandbox), or null.
     */
    static String serverToken() throws Exception {
        // Loads the server's class through the system class loader, so its state is read outside
        // Robolectric's sandbox; reflection then calls the static token method with the device id.
        String held = (String) ClassLoader.getSystemClassLoader().loadClass("stubserver.CoreApi")
                .getMethod("token", String.class).invoke(null, AppState.DEVICE_ID);
        // Joins the record's token and id so that one string compares both; for example, token t1
        // with id 12 becomes "t1 for 12".
        return held == null ? null : new JSONObject(held).getString("token") + " for " + new JSONObject(held).getInt("id");
    }

    @After
    public void online() {
        // The network flag is shared static state that the offline test turns off, so it is
        // restored after every test.
        mCons.isNetworkAvailable = true;
    }

    @Test
    public void newTokenIsKeptAndTheServerHoldsItForTheDevice() throws Exception {
        Context context = AppState.signedIn();
        mCons.isNetworkAvailable = true;
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        service.onNewToken("fcm-token-online-1");

        ExtraFunctions files = new ExtraFunctions(context);
        assertEquals("fcm-token-online-1", files.readLocalFile("DS_TOKEN", "token"));
        assertEquals("fcm-token-online-1", files.readShared("FCM_TOKEN", "FCM_TOKEN"));
        // IS_SEND turns to YES only once the upload completes, so it is polled.
        assertEquals("YES", AppState.idleUntil(() -> files.readLocalFile("DS_TOKEN", "IS_SEND")));
        assertEquals("fcm-token-online-1 for 12", serverToken());
        assertEquals(DSServices.class.getName(), shadowOf(service).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void offlineTheTokenIsMarkedUnsentAndDSServicesSendsItLater() throws Exception {
        Context context = AppState.signedIn();
        ExtraFunctions files = new ExtraFunctions(context);
        // Seeds a previous token so that its move into FCM_TOKEN_OLD can be checked.
        files.saveShared("FCM_TOKEN", "FCM_TOKEN", "fcm-token-before");
        mCons.isNetworkAvailable = false;
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        service.onNewToken("fcm-token-offline-2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("NO", files.readLocalFile("DS_TOKEN", "IS_SEND"));
        assertEquals("fcm-token-offline-2", files.readShared("FCM_TOKEN", "FCM_TOKEN"));
        assertEquals("fcm-token-before", files.readShared("FCM_TOKEN_OLD", "FCM_TOKEN_OLD"));
        // Only checks that the new token did not reach the server for this user.
        assertNotEquals("fcm-token-offline-2 for 12", serverToken());

        // Takes the exact intent the service used to start DSServices and replays it through
        // create and startCommand once the network is back on.
        Intent started = shadowOf(service).getNextStartedService();
        mCons.isNetworkAvailable = true;
        Robolectric.buildService(DSServices.class, started).create().startCommand(0, 1);

        assertEquals(Boolean.TRUE, AppState.idleUntil(() -> "YES".equals(files.readLocalFile("DS_TOKEN", "IS_SEND"))));
        assertEquals("fcm-token-offline-2 for 12", serverToken());
    }
}
