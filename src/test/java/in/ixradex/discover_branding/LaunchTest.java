package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void storedUserWithGeoDataOpensFirstPageWithItsTiles() throws Exception {
        AppState.signedIn();

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = AppState.idleUntil(() -> shadowOf(launcher).getNextStartedActivity());

        assertNotNull("MainActivity opened nothing", next);
        assertEquals(FirstPage.class.getName(), next.getComponent().getClassName());
        assertEquals("Asha Rao", mCons.getUser().getName());

        FirstPage home = Robolectric.buildActivity(FirstPage.class, next).setup().get();
        GridView tiles = home.findViewById(R.id.gvFirstPage);
        assertTrue(tiles.getAdapter().getCount() >= 12);
        tiles.performItemClick(null, 0, 0);
        assertEquals(CreateImage.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        ConnectivityManager connectivity = home.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Internet connection is not available!", shadowOf(AppState.shownAlert()).getMessage().toString());
    }
}
