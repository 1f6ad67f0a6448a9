/*
 * Tests the Pexels gallery reached from FirstPage. The screen loads curated photos 50 per page,
 * stores them through MODEL_PEXELS and searches by typed words, and repeating the same search
 * loads the next page. A chosen photo's large URL goes to DS_Gallery_Selected_Image and from there
 * to CreateImage. The helpers reuse GalleryTest's fresh, tile, waitFor and pinch, and the tests
 * read PexelsGallery's nextPage, list and searchKeywords fields directly.
 */
package in.ixradex.discover_branding;

import static in.ixradex.discover_branding.GalleryTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import in.ixradex.discover_branding.MyDatabase.MODEL_PEXELS;
import in.ixradex.discover_branding.MyDatabase.PexelImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PexelsGalleryTest {

    @Test
    public void pexelsTileShowsCuratedPhotosAndKeepsThemForTheNextVisit() throws Exception {
        Context context = fresh();
        PexelsGallery pexels = open();
        GridView grid = pexels.findViewById(R.id.gvPexelsGallery);

        // The grid has no adapter until the first curated page arrives, so the adapter is awaited.
        assertNotNull(waitFor(() -> grid.getAdapter()));
        assertEquals(50, grid.getAdapter().getCount());
        assertEquals(50, pexels.viewPager2.getAdapter().getItemCount());
        // After page 1 of 50 photos, nextPage points to page 2 of the curated feed.
        assertEquals("https://api.pexels.com/v1/curated/?page=2&per_page=50", pexels.nextPage);
        assertEquals(50, stored(context).size());
        assertEquals("YOUR_PEXELS_API_KEY", PexelsGallery.PEXELS_TOKEN);
        ImageView tiny = grid.getAdapter().getView(0, null, grid).findViewById(R.id.ivGalleryItemImage);
        assertNotNull(waitFor(() -> tiny.getDrawable()));

        // A second visit fills the grid from the 50 stored rows and leaves nextPage null.
        PexelsGallery again = Robolectric.buildActivity(PexelsGallery.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GridView kept = again.findViewById(R.id.gvPexelsGallery);
        assertEquals(50, kept.getAdapter().getCount());
        assertEquals(null, again.nextPage);
    }

    @Test
    public void searchShowsItsPhotosAndTheSameSearchAgainShowsTheNextPage() throws Exception {
        Context context = fresh();
        PexelsGallery pexels = open();
        GridView grid = pexels.findViewById(R.id.gvPexelsGallery);
        waitFor(() -> grid.getAdapter());

        search(pexels, "purple flowers");
        // The lambda returns true only at the expected count and null otherwise, so waitFor keeps
        // waiting until the search results replace the grid.
        assertNotNull(waitFor(() -> grid.getAdapter().getCount() == 7 ? true : null));
        assertEquals("Purple flowers in a garden", alt(pexels.list.get(0)));
        assertTrue(pexels.searchKeywords.contains("purple flowers"));
        search(pexels, "yellow & blue");
        assertNotNull(waitFor(() -> grid.getAdapter().getCount() == 1 ? true : null));
        // The ampersand in the query still yields one result, and that photo's page slug leaves it
        // out.
        assertTrue(pexels.list.get(0).getUrl().endsWith("/yellow-blue-kites-at-the-beach-3106/"));

        search(pexels, "flowers");
        assertNotNull(waitFor(() -> pexels.list.size() == 50 && grid.getAdapter().getCount() == 50 ? true : null));
        // Repeating the same words loads the next page of that search, which holds 5 photos, and
        // the stored rows then number 56.
        search(pexels, "flowers");
        assertNotNull(waitFor(() -> grid.getAdapter().getCount() == 5 ? true : null));
        assertEquals("Orange flowers after rain", alt(pexels.list.get(4)));
        assertEquals(56, stored(context).size());

        // The first back press leaves the search and shows all 56 stored rows instead of closing;
        // the second back press finishes the activity.
        pexels.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(56, grid.getAdapter().getCount());
        pexels.onBackPressed();
        assertTrue(pexels.isFinishing());
        PexelsGallery next = open();
        // Search words are kept across visits and offered as suggestions.
        assertEquals("purple flowers", next.autoCompleteTextView.getAdapter().getItem(0));
    }

    @Test
    public void aPhotoOpensLargeInTheSelectedImageScreenForCreate() throws Exception {
        fresh();
        PexelsGallery pexels = open();
        GridView grid = pexels.findViewById(R.id.gvPexelsGallery);
        waitFor(() -> grid.getAdapter());

        // Clicking a cell passes the photo's large-size URL as SelectedImage.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        Intent open = shadowOf(pexels).getNextStartedActivity();
        assertEquals(DS_Gallery_Selected_Image.class.getName(), open.getComponent().getClassName());
        assertEquals("https://images.example/gallery/pexels-white.png?id=3003&size=large", open.getStringExtra("SelectedImage"));

        DS_Gallery_Selected_Image selected = Robolectric.buildActivity(DS_Gallery_Selected_Image.class, open).setup().get();
        ImageView image = selected.findViewById(R.id.ivGallerySelectedImage);
        assertNotNull(waitFor(() -> image.getDrawable()));
        // For a photo opened from here, the select button is hidden and only the create button
        // remains.
        assertEquals(View.GONE, selected.findViewById(R.id.btnDSGalleryLoadinSelect).getVisibility());
        selected.findViewById(R.id.btnDSGalleryLoadInCreate).performClick();
        Intent create = shadowOf(selected).getNextStartedActivity();
        assertEquals(CreateImage.class.getName(), create.getComponent().getClassName());
        // CreateImage receives the same URL under image, with PexelsImage set to true.
        assertTrue(create.getBooleanExtra("PexelsImage", false));
        assertEquals(open.getStringExtra("SelectedImage"), create.getStringExtra("image"));
    }

    @Test
    public void searchesWithoutWordsOrWithoutPhotosLeaveNoStaleGrid() throws Exception {
        fresh();
        PexelsGallery pexels = open();
        GridView grid = pexels.findViewById(R.id.gvPexelsGallery);
        waitFor(() -> grid.getAdapter());

        // An empty search changes nothing: the 50 curated photos stay and still open when clicked.
        search(pexels, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(50, grid.getAdapter().getCount());
        grid.performItemClick(null, 49, 49);
        assertEquals("https://images.example/gallery/pexels-red.png?id=3050&size=large",
                shadowOf(pexels).getNextStartedActivity().getStringExtra("SelectedImage"));

        search(pexels, "volcano");
        // A search with no results empties both the list and the grid instead of leaving the
        // earlier results.
        waitFor(() -> pexels.list != null && pexels.list.isEmpty() ? true : null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, grid.getAdapter().getCount());

        // A load with no search term after that search is the curated feed again.
        pexels.addImages(null);
        assertNotNull(waitFor(() -> grid.getAdapter().getCount() == 50 ? true : null));
        assertEquals("https://api.pexels.com/v1/curated/?page=2&per_page=50", pexels.nextPage);
    }

    @Test
    public void pinchingBeforeThePhotoHasLoadedLeavesItToLoad() throws Exception {
        fresh();
        PexelsGallery pexels = open();
        GridView grid = pexels.findViewById(R.id.gvPexelsGallery);
        waitFor(() -> grid.getAdapter());
        grid.performItemClick(null, 5, 5);
        DS_Gallery_Selected_Image selected = Robolectric.buildActivity(DS_Gallery_Selected_Image.class, shadowOf(pexels).getNextStartedActivity()).setup().get();
        ImageView image = selected.findViewById(R.id.ivGallerySelectedImage);

        // Pinching before the image has loaded sets no drawable; the load still finishes and hides
        // the progress bar.
        GalleryTest.pinch(selected, 400, 500, 600);
        assertEquals(null, image.getDrawable());
        assertNotNull(waitFor(() -> image.getDrawable()));
        assertEquals(View.GONE, selected.findViewById(R.id.pbGallerySelectedImage).getVisibility());
    }

    // ---- helpers ----

    static Context fresh() throws Exception {
        return GalleryTest.fresh();
    }

    /** FirstPage's "Pexels Gallery" tile. */
    static PexelsGallery open() throws Exception {
        FirstPage home = Robolectric.buildActivity(FirstPage.class).setup().get();
        return Robolectric.buildActivity(PexelsGallery.class, GalleryTest.tile(home, "Pexels Gallery")).setup().get();
    }

    static void search(PexelsGallery pexels, String words) {
        pexels.autoCompleteTextView.setText(words);
        pexels.findViewById(R.id.btnSearchPexelsGallery).performClick();
    }

    static List<PexelImage> stored(Context context) {
        List<PexelImage> rows = new MODEL_PEXELS(context).read("SELECT * FROM pexels", null);
        // A null result from read is treated as no rows, so size() gives 0.
        return rows == null ? new ArrayList<>() : rows;
    }

    /** The photo's description, as the slug of its Pexels page names it. */
    static String alt(PexelImage photo) {
        // The regex keeps the slug between /photo/ and the trailing numeric ID and turns its
        // dashes into spaces; for example, /photo/orange-flowers-after-rain-12/ becomes "orange
        // flowers after rain".
        String slug = photo.getUrl().replaceAll(".*/photo/(.*)-\\d+/$", "$1").replace('-', ' ');
        // Only the first letter is upper-cased; an empty slug would throw here.
        return Character.toUpperCase(slug.charAt(0)) + slug.substring(1);
    }
}
