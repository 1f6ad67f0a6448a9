package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    static Intent waitForStarted(ShadowActivity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = activity.getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void storedUserWithGeoDataOpensFirstPageWithItsTiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new MFunctions(context).saveUser(context, "{\"id\":12,\"name\":\"Asha Rao\",\"mobile\":\"9876543210\",\"city\":\"Pune\"}");
        context.getSharedPreferences("GEO_DATA", Context.MODE_PRIVATE).edit()
                .putString("GEO_DATA", "{\"request\":\"127.0.0.1\",\"city\":\"Pune\",\"countryName\":\"India\",\"timezone\":\"Asia/Kolkata\"}")
                .commit();

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = waitForStarted(shadowOf(launcher));

        assertNotNull("MainActivity opened nothing", next);
        assertEquals(FirstPage.class.getName(), next.getComponent().getClassName());
        assertEquals("Asha Rao", mCons.getUser().getName());

        FirstPage home = Robolectric.buildActivity(FirstPage.class, next).setup().get();
        GridView tiles = home.findViewById(R.id.gvFirstPage);
        assertTrue(tiles.getAdapter().getCount() >= 12);
        tiles.performItemClick(null, 0, 0);
        assertEquals(CreateImage.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
