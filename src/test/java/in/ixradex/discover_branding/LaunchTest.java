/*
 * Robolectric tests of the app's start. The launcher, given a stored signed-in user, forwards to
 * the home screen, whose grid tiles open screens and whose connectivity receiver warns when the
 * network drops. The bulk permission screen requests three permissions and hands each result, in
 * request order, to its flag and to the callback.
 */
package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void storedUserWithGeoDataOpensFirstPageWithItsTiles() throws Exception {
        AppState.signedIn();

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher opens the next screen after background work, so the looper is idled until a
        // started intent is recorded.
        Intent next = AppState.idleUntil(() -> shadowOf(launcher).getNextStartedActivity());

        assertNotNull("MainActivity opened nothing", next);
        assertEquals(FirstPage.class.getName(), next.getComponent().getClassName());
        assertEquals("Asha Rao", mCons.getUser().getName());

        // The home screen is built with the launcher's intent so it gets the same extras.
        FirstPage home = Robolectric.buildActivity(FirstPage.class, next).setup().get();
        GridView tiles = home.findViewById(R.id.gvFirstPage);
        assertTrue(tiles.getAdapter().getCount() >= 12);
        tiles.performItemClick(null, 0, 0);
        assertEquals(CreateImage.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Removing every network, broadcasting CONNECTIVITY_ACTION and idling so the receiver runs
        // makes the home screen show its no-internet alert.
        ConnectivityManager connectivity = home.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Internet connection is not available!", shadowOf(AppState.shownAlert()).getMessage().toString());
    }

    @Test
    public void theBulkPermissionRequestHandsEachResultToItsFlagAndTheCallback() {
        MyPermissions permissions = Robolectric.buildActivity(MyPermissions.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        assertEquals(Arrays.asList(MyPermissions.READ_CONTACTS, MyPermissions.READ_PHONE_STATE, MyPermissions.READ_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));
        List<Boolean> answers = new ArrayList<>();
        // The callback is replaced by a list so each result it receives is recorded in order.
        // Granted, denied, granted maps to true, false, true, and to the contacts, phone-state and
        // storage flags.
        permissions.myPermission = answers::add;
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList(true, false, true), answers);
        assertTrue(permissions.isPermissionReadContacts());
        assertFalse(permissions.isPermissionPhoneState());
        assertTrue(permissions.isPermissionReadExternalStorage());
    }
}
