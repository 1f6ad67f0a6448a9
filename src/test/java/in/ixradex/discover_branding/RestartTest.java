/*
 * Runs the app twice in one test to check that data saved in the first run is read by the next.
 * The first run uses the GalleryTest helpers to sync the gallery and then saves a profile or
 * downloads an album. AppState.device() is then called, and a new launch must find that data: a
 * signed-in user landing on FirstPage, or an offline image drawn without Picasso's memory cache.
 */
package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** What one run encrypts, the next run reads: the stored user and the offline gallery. */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {

    @Test
    public void aProfileSavedAfterTheGallerySyncIsStillSignedInAfterARestart() throws Exception {
        // Syncs the gallery before editing the profile, so the profile save comes after the sync
        // has written its data.
        GalleryTest.fresh();
        FirstPage home = ImagesApp.home();
        GalleryTest.syncedGallery();
        ProfilePage profile = ImagesApp.open(home, 10, ProfilePage.class);
        ((EditText) profile.findViewById(R.id.etProfileCity)).setText("Chennai – T. Nagar");
        // Saving writes the edited city into the stored user.
        profile.findViewById(R.id.btnProfileSave).performClick();

        AppState.device();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher picks its next screen in the background, so the next started activity is
        // polled; reaching FirstPage means it found a signed-in user.
        Intent next = AppState.idleUntil(() -> shadowOf(launcher).getNextStartedActivity());
        assertEquals(FirstPage.class.getName(), next.getComponent().getClassName());
        // The city contains a non-ASCII dash, which must come back unchanged after the restart.
        assertEquals("Chennai – T. Nagar", mCons.getUser().getCity());
    }

    @Test
    public void anImageDownloadedForOfflineUseStillShowsAfterARestart() throws Exception {
        GalleryTest.fresh();
        GetImages gallery = GalleryTest.syncedGallery();
        GalleryTest.download(gallery, "Festivals", "Diwali");
        GalleryTest.clickRow(gallery, "Diwali");
        // Keeps the intent that opened the downloaded album so it can be replayed after the
        // restart.
        Intent diwali = shadowOf(gallery).getNextStartedActivity();

        AppState.device();
        // A new process has no pictures in Picasso's memory either.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        // Replays the album intent so the image can only come from what the first run downloaded.
        DS_Gallery images = Robolectric.buildActivity(DS_Gallery.class, diwali).setup().get();
        // Waits for the grid's adapter before clicking the first cell.
        GalleryTest.waitFor(() -> images.gvDS_Gallery.getAdapter());
        GalleryTest.cell(images, 0).performClick();
        DS_Gallery_Selected_Image selected = Robolectric.buildActivity(DS_Gallery_Selected_Image.class, shadowOf(images).getNextStartedActivity()).setup().get();
        assertTrue(GalleryTest.drawn(selected.findViewById(R.id.ivGallerySelectedImage)));
        // The progress bar is gone and the image is drawn, so loading finished from the offline
        // copy.
        assertEquals(View.GONE, selected.findViewById(R.id.pbGallerySelectedImage).getVisibility());
    }
}
