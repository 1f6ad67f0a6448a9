/*
 * Robolectric tests drive the offline image gallery through the app's own screens: FirstPage opens
 * GetImages, which fills the OfflineGallery database, lists main and child categories and queues
 * child categories for the DSOfflineGallery service, while DS_Gallery and
 * DS_Gallery_Selected_Image show, select, delete and open the images. Each test begins with
 * fresh(), which resets the state kept on mCons. Work that finishes later is awaited through
 * waitFor, which moves the main looper's clock forward and polls a condition. Results are read
 * back from the database through rows(), and from toasts, dialogs, started intents, notifications
 * and files on disk.
 */
package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Activities, services, the main looper, toasts and SQLite all run inside the JVM under
 * Robolectric, and the main looper only advances when idle or waitFor drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * The reload item refreshes both tables; the expected rows are joined with "|" by rows() and
     * ordered by _ID so the list comparison is stable.
     */
    @Test
    public void reloadGalleryMenuFillsTheOfflineGalleryFromTheServer() throws Exception {
        Context context = fresh();
        FirstPage home = Robolectric.buildActivity(FirstPage.class).setup().get();

        shadowOf(home).clickMenuItem(R.id.main_menu_reload_gallery_data);

        // waitFor stops only on a non-null value, so a false condition is mapped to null; the same
        // pattern recurs through the file.
        assertNotNull(waitFor(() -> "Gallery data updated.".equals(ShadowToast.getTextOfLatestToast()) ? true : null));
        assertEquals(List.of("1|All ICONS|Social|3|1", "2|Festivals|Diwali|1|1", "3|Festivals|Holi|1|2",
                "4|Greetings|Good Morning|2|1", "5|Greetings|Thank You|2|2"),
                rows(context, "SELECT _ID, MAIN, CHILD, MAIN_SORT, CHILD_SORT FROM CATEGORIES ORDER BY _ID"));
        assertEquals(List.of("12"), rows(context, "SELECT COUNT(*) FROM IMAGES"));
        // OFFLINE reads as the text "null" because getString gives null for SQL NULL and
        // StringBuilder.append writes that as "null"; nothing has been downloaded yet.
        assertEquals(List.of("103|Diwali|https://images.example/gallery/diwali-1.png|null"),
                rows(context, "SELECT _ID, CATEGORY, URL, OFFLINE FROM IMAGES WHERE _ID = 103"));
    }

    @Test
    public void galleryTileSyncsThenListsMainAndChildCategories() throws Exception {
        fresh();
        GetImages gallery = syncedGallery();

        // Main categories follow MAIN_SORT rather than _ID: Festivals has 1, Greetings 2 and All
        // ICONS 3.
        assertEquals(List.of("Festivals", "Greetings", "All ICONS"), rowTexts(gallery));
        ImageView icon = row(gallery, "Festivals").findViewById(R.id.ivGetImagesRowImage);
        // The row icon arrives asynchronously through Picasso, which fresh() registers, so the
        // drawable is polled.
        assertNotNull(waitFor(() -> icon.getDrawable()));
        // Clicking a main category swaps the list contents for its children on the same screen;
        // Diwali comes before Holi because their CHILD_SORT values are 1 and 2.
        clickRow(gallery, "Festivals");
        assertNotNull(waitFor(() -> rowTexts(gallery).contains("Diwali") ? true : null));
        assertEquals(List.of("Diwali", "Holi"), rowTexts(gallery));
        assertEquals(View.VISIBLE, row(gallery, "Holi").findViewById(R.id.btnGetImagesDownload).getVisibility());

        // A child row opens DS_Gallery with the child's name in the "childCategory" extra.
        clickRow(gallery, "Diwali");
        Intent child = shadowOf(gallery).getNextStartedActivity();
        assertEquals(DS_Gallery.class.getName(), child.getComponent().getClassName());
        assertEquals("Diwali", child.getStringExtra("childCategory"));

        gallery.findViewById(R.id.btnGetImagesLast10Uploaded).performClick();
        assertEquals("Last10Images", shadowOf(gallery).getNextStartedActivity().getStringExtra("Last10Images"));
    }

    @Test
    public void downloadAskedOnceMarksTheCategoryDownloadedAndKeepsTheChoice() throws Exception {
        Context context = fresh();
        GetImages gallery = syncedGallery();
        clickRow(gallery, "Festivals");
        waitFor(() -> rowTexts(gallery).contains("Diwali") ? true : null);

        row(gallery, "Diwali").findViewById(R.id.btnGetImagesDownload).performClick();
        // The first download click asks for confirmation before anything is queued.
        AlertDialog ask = AppState.shownAlert();
        assertEquals("Please Confirm", shadowOf(ask).getTitle().toString());
        ((CheckBox) ask.findViewById(R.id.checkBoxDoNotAskAgain)).setChecked(true);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        runDownloadService(context);

        // Item 0 of the child list is Diwali; its downloaded flag changes only after the service
        // has finished.
        assertNotNull(waitFor(() -> ((getImagesList) gallery.lvGetImages.getAdapter().getItem(0)).isDownloaded() ? true : null));
        assertEquals("Category Diwali successfully downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, row(gallery, "Diwali").findViewById(R.id.btnGetImagesDownload).getVisibility());

        // The first dialog is dismissed so the next check can tell whether Holi's click raised a
        // new one.
        ask.dismiss();
        row(gallery, "Holi").findViewById(R.id.btnGetImagesDownload).performClick();
        assertEquals(null, AppState.shownAlert());
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
        // With the choice kept, Holi goes straight into mCons' download list and a service start
        // is requested.
        assertEquals("Holi", mCons.getDownloadList().get(0).getGetGetImagesText());
        assertNotNull(shadowOf((Application) context).getNextStartedService());
    }

    @Test
    public void downloadServiceStoresEachQueuedCategoryEncryptedAndStopsWhenTheQueueIsEmpty() throws Exception {
        Context context = fresh();
        GetImages gallery = syncedGallery();
        clickRow(gallery, "Festivals");
        waitFor(() -> rowTexts(gallery).contains("Diwali") ? true : null);
        row(gallery, "Diwali").findViewById(R.id.btnGetImagesDownload).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The service is started but not waited on, so Holi can be queued while Diwali is still
        // downloading.
        DSOfflineGallery service = startDownloadService(context);
        assertEquals("Getting files to download", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        row(gallery, "Holi").findViewById(R.id.btnGetImagesDownload).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // While the service is running, queuing Holi requests no second start;
        // getNextStartedService has already consumed the first one.
        assertEquals(null, shadowOf((Application) context).getNextStartedService());

        // isStoppedBySelf becomes true once the service has drained the whole queue and stopped
        // itself.
        assertNotNull("the download did not end", waitFor(() -> shadowOf(service).isStoppedBySelf() ? true : null));
        assertEquals(false, mCons.isForegroundServiceWorking());
        assertEquals(0, mCons.getDownloadList().size());
        // Diwali and Holi have three images each, so six rows must carry an offline path.
        List<String> stored = rows(context, "SELECT _ID, OFFLINE FROM IMAGES WHERE CATEGORY IN ('Diwali', 'Holi') ORDER BY _ID");
        assertEquals(6, stored.size());
        for (String image : stored) {
            // The second column is the stored path; name drops the folder and the three-character
            // ".ds", so ".../Diwali/diwali-1.png.ds" gives "diwali-1.png".
            String path = image.split("\\|")[1];
            String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 3);
            assertTrue(path, path.endsWith("/.images/category/" + (name.startsWith("holi") ? "Holi/" : "Diwali/") + name + ".ds"));
            // Each stored file must decrypt with AES/ECB/PKCS5Padding, using the raw bytes of
            // mCons' key string, to exactly the bytes the host serves.
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mCons.getMcrypt_Key().getBytes(), "AES"));
            assertTrue(name, Arrays.equals(served(name), aes.doFinal(Files.readAllBytes(new File(path).toPath()))));
            // Only the encrypted copy may remain; the same path without ".ds" must not exist.
            assertEquals(false, new File(path.substring(0, path.length() - 3)).exists());
        }
        // Notification 1 carries the progress, and after the last category it shows Holi's count
        // of three at 100 percent.
        Notification progress = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Holi 3 images to download", progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(progress.extras.getString(Notification.EXTRA_TEXT).endsWith(" remaining."));
        assertNotNull(waitFor(() -> "Category Holi successfully downloaded".equals(ShadowToast.getTextOfLatestToast()) ? true : null));
    }

    @Test
    public void dsGalleryShowsTheServersImagesWithOfflineCopiesSelectsDeletesAndOpens() throws Exception {
        Context context = fresh();
        GetImages gallery = syncedGallery();
        download(gallery, "Festivals", "Diwali");
        // Image 104 is diwali-2, and its offline path is kept for the checks below.
        String diwali2 = rows(context, "SELECT OFFLINE FROM IMAGES WHERE _ID = 104").get(0);

        gallery.findViewById(R.id.btnGetImagesLast10Uploaded).performClick();
        DS_Gallery images = Robolectric.buildActivity(DS_Gallery.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
        DS_Gallery_Adapter adapter = waitFor(() -> (DS_Gallery_Adapter) images.gvDS_Gallery.getAdapter());
        // The Last10Images view lists the ten highest _IDs, newest first, so positions 7, 8 and 9
        // hold 105, 104 and 103.
        assertEquals("112,111,110,109,108,107,106,105,104,103", ids(adapter));
        assertEquals(diwali2, adapter.getItem(8).getOfflineImage());
        assertEquals(null, adapter.getItem(0).getOfflineImage());
        // Opening the gallery shows an information dialog first, and it is dismissed before the
        // grid is used.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(android.R.id.message)).getText().toString().startsWith("Light Grey Background images are offline images"));
        info.dismiss();
        // The offline cell draws straight from its file without waiting, while the online cell at
        // position 0 loads asynchronously.
        assertTrue(drawn(cell(images, 8)));
        ImageView online = cell(images, 0);
        assertNotNull(waitFor(() -> drawn(online) ? true : null));

        // A long click starts a selection; back then clears it and hides the delete button instead
        // of finishing the activity.
        cell(images, 7).performLongClick();
        assertTrue(adapter.getItem(7).isSelected());
        images.onBackPressed();
        assertTrue(!images.isFinishing() && !adapter.getItem(7).isSelected());
        assertEquals(View.GONE, images.findViewById(R.id.btnDSGalleryDeleteSelections).getVisibility());

        // Once a selection has been started by the long click, a plain click on 103 adds it to the
        // selection, so the delete covers both 104 and 103.
        cell(images, 8).performLongClick();
        cell(images, 9).performClick();
        images.findViewById(R.id.btnDSGalleryDeleteSelections).performClick();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting clears OFFLINE for 103 and 104 and leaves 105, whose path sits in the same
        // folder as diwali-2's, so it is derived by replacing the name.
        assertEquals(List.of("103|null", "104|null", "105|" + diwali2.replace("diwali-2", "diwali-3")),
                rows(context, "SELECT _ID, OFFLINE FROM IMAGES WHERE CATEGORY = 'Diwali' ORDER BY _ID"));
        assertTrue(!new File(diwali2).exists() && adapter.getItem(8).getOfflineImage() == null);

        // With no selection left, a plain click opens the viewer, passing the online URL and the
        // offline path.
        cell(images, 7).performClick();
        Intent open = shadowOf(images).getNextStartedActivity();
        assertEquals(DS_Gallery_Selected_Image.class.getName(), open.getComponent().getClassName());
        assertEquals("https://images.example/gallery/diwali-3.png", open.getStringExtra("SelectedImage"));
        assertEquals(adapter.getItem(7).getOfflineImage(), open.getStringExtra("offlinePath"));

        // The one offline copy left goes missing from storage; Diwali's download fetches it again.
        String diwali3 = adapter.getItem(7).getOfflineImage();
        assertTrue(new File(diwali3).delete());
        // A new GetImages is built directly rather than through the tile; its list adapter is set
        // asynchronously, so it is polled.
        GetImages again = Robolectric.buildActivity(GetImages.class).setup().get();
        assertNotNull(waitFor(() -> again.lvGetImages.getAdapter()));
        download(again, "Festivals", "Diwali");
        assertTrue(new File(diwali3).exists());
    }

    @Test
    public void selectedImageShowsItsOfflineFileZoomsAndLoadsInCreateOrSelect() throws Exception {
        fresh();
        GetImages gallery = syncedGallery();
        download(gallery, "Festivals", "Diwali");
        clickRow(gallery, "Diwali");
        DS_Gallery images = Robolectric.buildActivity(DS_Gallery.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
        waitFor(() -> images.gvDS_Gallery.getAdapter());
        // Diwali's own gallery also lists newest first, so cell 0 is diwali-3.
        cell(images, 0).performClick();
        Intent open = shadowOf(images).getNextStartedActivity();
        assertTrue(open.getStringExtra("offlinePath").endsWith("/Diwali/diwali-3.png.ds"));

        DS_Gallery_Selected_Image selected = Robolectric.buildActivity(DS_Gallery_Selected_Image.class, open).setup().get();
        ImageView image = selected.findViewById(R.id.ivGallerySelectedImage);
        // The viewer shows the decrypted offline file; its bitmap is 16 pixels wide before any
        // zoom.
        assertEquals(16, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, selected.findViewById(R.id.pbGallerySelectedImage).getVisibility());
        // Spreading the fingers from 400 to 720 pixels apart replaces the drawable with a wider
        // bitmap, 23 pixels wide.
        pinch(selected, 400, 500, 600, 720);
        assertEquals(23, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // "Load in create" passes the URL as "image" together with the offline path, and "Load in
        // select" passes the offline path on as well.
        selected.findViewById(R.id.btnDSGalleryLoadInCreate).performClick();
        Intent create = shadowOf(selected).getNextStartedActivity();
        assertEquals(CreateImage.class.getName(), create.getComponent().getClassName());
        assertEquals("https://images.example/gallery/diwali-3.png", create.getStringExtra("image"));
        assertEquals(open.getStringExtra("offlinePath"), create.getStringExtra("offlinePath"));
        selected.findViewById(R.id.btnDSGalleryLoadinSelect).performClick();
        Intent select = shadowOf(selected).getNextStartedActivity();
        assertEquals(SelectPicture.class.getName(), select.getComponent().getClassName());
        assertEquals(open.getStringExtra("offlinePath"), select.getStringExtra("offlinePath"));
    }

    @Test
    public void withoutNetworkTheGalleryOpensNetErrorAndQueuesNothing() throws Exception {
        Context context = fresh();
        GetImages gallery = syncedGallery();
        clickRow(gallery, "Festivals");
        waitFor(() -> rowTexts(gallery).contains("Diwali") ? true : null);
        // The flag is cleared only after the sync, so just the later actions see a device without
        // network.
        mCons.isNetworkAvailable = false;

        row(gallery, "Diwali").findViewById(R.id.btnGetImagesDownload).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Confirming without network opens NetError and queues nothing.
        assertEquals(NetError.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, mCons.getDownloadList().size());
        assertEquals(null, shadowOf((Application) context).getNextStartedService());

        gallery.findViewById(R.id.btnGetImagesLast10Uploaded).performClick();
        DS_Gallery images = Robolectric.buildActivity(DS_Gallery.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
        assertEquals(NetError.class.getName(), shadowOf(images).getNextStartedActivity().getComponent().getClassName());
        // DS_Gallery keeps its progress bar visible because nothing has been loaded.
        assertEquals(View.VISIBLE, images.findViewById(R.id.pbDS_Gallery).getVisibility());

        FirstPage home = Robolectric.buildActivity(FirstPage.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.main_menu_reload_gallery_data);
        assertEquals(NetError.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCategoryWithoutImagesYetOffersToAskForThemOnWhatsApp() throws Exception {
        Context context = fresh();
        GetImages gallery = syncedGallery();
        clickRow(gallery, "Greetings");
        waitFor(() -> rowTexts(gallery).contains("Thank You") ? true : null);
        // Thank You has no images, so the service finds nothing to fetch and reports the category
        // as already downloaded.
        row(gallery, "Thank You").findViewById(R.id.btnGetImagesDownload).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        runDownloadService(context);
        assertTrue(ShadowToast.showedToast("Category Thank You already downloaded"));
        assertEquals("nothing to download leaves the queue", 0, mCons.getDownloadList().size());

        clickRow(gallery, "Thank You");
        DS_Gallery images = Robolectric.buildActivity(DS_Gallery.class, shadowOf(gallery).getNextStartedActivity()).setup().get();

        // With an empty category, DS_Gallery shows a toast and a "Coming Soon" alert titled with
        // the category; its positive button opens WhatsApp and finishes the activity.
        AlertDialog soon = waitFor(AppState::shownAlert);
        assertEquals("Images not found in this category!", ShadowToast.getTextOfLatestToast());
        assertEquals("Thank You", shadowOf(soon).getTitle().toString());
        assertTrue(shadowOf(soon).getMessage().toString().startsWith("In This Section Images will be Coming Soon!"));
        assertEquals(View.GONE, images.findViewById(R.id.pbDS_Gallery).getVisibility());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent ask = shadowOf(images).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ask.getAction());
        // The raw URI is checked for its encoded prefix, while the decoded "text" parameter is
        // checked separately for the category and the request.
        assertTrue(ask.getData().toString(), ask.getData().toString().startsWith("https://wa.me/910000000000/?text=Subject%3A+"));
        assertTrue(ask.getData().getQueryParameter("text").contains("Thank You\nMessage: Please Provide me a Image"));
        assertTrue(images.isFinishing());
    }

    // ---- helpers: the app's own screens, run as a user would ----

    /** A fresh process of a signed-in device, online, with nothing downloading. */
    static Context fresh() {
        Context context = AppState.signedIn();
        // Each reset undoes what an earlier test may have left on mCons: the network flag, the
        // cached categories, the download queue, the service flag and the downloaded marker.
        mCons.isNetworkAvailable = true;
        // With no cached categories, GetImages takes its sync-and-reopen path, which syncedGallery
        // depends on.
        mCons.setCategoryData(null);
        mCons.getDownloadList().clear();
        mCons.setForegroundServiceWorking(false);
        mCons.setDownloaded(-1, null);
        // The system creates the manifest's providers when the process starts; Picasso.get() needs its own.
        Robolectric.setupContentProvider(PicassoProvider.class);
        return context;
    }

    /** FirstPage's "DS Gallery" tile: GetImages finds no categories, syncs them and reopens itself. */
    static GetImages syncedGallery() throws Exception {
        FirstPage home = Robolectric.buildActivity(FirstPage.class).setup().get();
        // The tile's click yields the intent that this first GetImages is built from.
        GetImages first = Robolectric.buildActivity(GetImages.class, tile(home, "DS Gallery")).setup().get();
        // After syncing, the first instance starts another GetImages, and that intent is what gets
        // polled.
        Intent reopened = waitFor(() -> shadowOf(first).getNextStartedActivity());
        assertNotNull("the gallery was not synced", reopened);
        GetImages gallery = Robolectric.buildActivity(GetImages.class, reopened).setup().get();
        // A non-null adapter shows that the reopened screen has loaded the synced categories.
        assertNotNull(waitFor(() -> gallery.lvGetImages.getAdapter() != null ? true : null));
        return gallery;
    }

    /** Downloads a child category from GetImages' list, answering its question, and waits for the row. */
    static void download(GetImages gallery, String main, String child) throws Exception {
        clickRow(gallery, main);
        waitFor(() -> rowTexts(gallery).contains(child) ? true : null);
        row(gallery, child).findViewById(R.id.btnGetImagesDownload).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The service runs on the application context that recorded the start request.
        runDownloadService(gallery.getApplication());
        // The success toast is posted after the service stops, so it is polled rather than read at
        // once.
        assertNotNull(waitFor(() -> ("Category " + child + " successfully downloaded").equals(ShadowToast.getTextOfLatestToast()) ? true : null));
    }

    static String ids(DS_Gallery_Adapter adapter) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The IDs are joined with commas in adapter order, for example "112,111".
            ids.append(i > 0 ? "," : "").append(adapter.getItem(i).getId());
        }
        return ids.toString();
    }

    /** The image of a DS_Gallery grid cell, bound as the grid binds it. */
    static ImageView cell(DS_Gallery images, int position) {
        // Passing null as convertView asks the adapter for a freshly bound view rather than a
        // recycled one.
        return images.gvDS_Gallery.getAdapter().getView(position, null, images.gvDS_Gallery).findViewById(R.id.ivGalleryItemImage);
    }

    /** Two fingers put down the first span apart, then spread to each further span, on the screen's centre line. */
    static void pinch(Activity activity, float... spans) {
        // The first finger goes down alone, and then the second pointer goes down with index 1
        // shifted into the action.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, spans[0]));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), spans[0]));
        for (int i = 1; i < spans.length; i++) {
            activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, spans[i]));
        }
    }

    private static MotionEvent touch(int action, float span) {
        // ACTION_DOWN carries only the first finger, and every later event carries both.
        int fingers = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // The fingers sit symmetrically about x=300, so a span of 400 puts them at 100 and
            // 500, exactly the span apart.
            coords[i].x = 300 + (i == 0 ? -span : span) / 2;
            coords[i].y = 300;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // The arguments are metaState 0, buttonState 0, x and y precision 1, deviceId 0, edgeFlags
        // 0, the touchscreen source and flags 0.
        return MotionEvent.obtain(now, now, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    static boolean drawn(ImageView view) {
        // Only a BitmapDrawable holding a bitmap counts as drawn, and any other drawable or none
        // does not.
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    /** Runs the download service GetImages started, until its queue is empty. */
    static DSOfflineGallery runDownloadService(Context context) throws Exception {
        DSOfflineGallery service = startDownloadService(context);
        assertNotNull("the download did not end", waitFor(() -> shadowOf(service).isStoppedBySelf() ? true : null));
        return service;
    }

    static DSOfflineGallery startDownloadService(Context context) {
        // getNextStartedService removes the intent it returns, so each start request can be taken
        // only once.
        Intent start = shadowOf((Application) context).getNextStartedService();
        assertEquals(DSOfflineGallery.class.getName(), start.getComponent().getClassName());
        // The service is created and given one start command with flags 0 and startId 1.
        return Robolectric.buildService(DSOfflineGallery.class, start).create().startCommand(0, 1).get();
    }

    static void clickDialogButton(int which) {
        AppState.shownAlert().getButton(which).performClick();
        // Idling runs the work the click posted before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An image as the image host serves it. */
    static byte[] served(String name) throws Exception {
        // The expected bytes are read from the "gallery-images" folder under the directory named
        // by the "stub.data" system property.
        return Files.readAllBytes(Paths.get(System.getProperty("stub.data"), "gallery-images", name));
    }

    static Intent tile(FirstPage home, String title) {
        GridView tiles = home.findViewById(R.id.gvFirstPage);
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            if (title.equals(((MyGridListItem) tiles.getAdapter().getItem(i)).getTitle())) {
                // The matching tile is clicked with a null view and i as both position and id, and
                // the intent it started is returned for the caller to build.
                tiles.performItemClick(null, i, i);
                return shadowOf(home).getNextStartedActivity();
            }
        }
        // Reached only when no tile has the given title.
        throw new AssertionError("no tile " + title);
    }

    static List<String> rowTexts(GetImages gallery) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < gallery.lvGetImages.getAdapter().getCount(); i++) {
            texts.add(((getImagesList) gallery.lvGetImages.getAdapter().getItem(i)).getGetGetImagesText());
        }
        return texts;
    }

    static View row(GetImages gallery, String text) {
        ListView list = gallery.lvGetImages;
        // The text must be present, because indexOf returns -1 otherwise.
        int position = rowTexts(gallery).indexOf(text);
        return list.getAdapter().getView(position, null, list);
    }

    static void clickRow(GetImages gallery, String text) {
        // The click goes to the row's text view rather than through a list item click.
        row(gallery, text).findViewById(R.id.tvGetImagesRowText).performClick();
    }

    static List<String> rows(Context context, String sql) {
        List<String> rows = new ArrayList<>();
        // Each call opens its own OfflineGallery helper onto the database the app writes.
        SQLiteDatabase db = new OfflineGallery(context).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Columns are joined with "|", numbers come back as decimal text, and SQL NULL
                    // is written as "null".
                    row.append(i > 0 ? "|" : "").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Runs the main looper, moving its clock on, until the condition gives a value. */
    static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
        // Up to 300 rounds each advance the looper clock by 50 ms, so about 15 seconds of looper
        // time in all.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T value = condition.get();
            if (value != null) {
                return value;
            }
            // The real sleep gives threads outside the main looper time to finish between polls.
            Thread.sleep(30);
        }
        // On timeout null is returned, so callers wrap the call in assertNotNull.
        return null;
    }
}
