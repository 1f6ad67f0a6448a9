/*
 * Tests the notification screens against rows written through DbHelper. stored() inserts a row the
 * way the push service does, Notifications lists the rows with their read state, and
 * DSNotification renders one row's JSON and sets its OPEN and READ flags. A final test checks that
 * DbHelper rebuilds an older table. The helpers build a message, fetch a row by ID and read a text
 * view from an adapter row, so each test can assert on both the UI and the database.
 */
package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Prefix for the thumbnail URLs; the tests append 1.png, 2.png or 3.png.
     */
    static final String FRAMES = "https://images.example/notifications/new-frames-";

    /** Stores a notification as the push service does, and returns its data. */
    static String stored(Context context, int id, JSONObject data) {
        // New rows start with open and read both at 0, and the fixed date string is later asserted
        // verbatim on the list.
        new DbHelper(context).insertNotifications(id, data.toString(), "5-3-2024 9:7:0", 0, 0);
        return data.toString();
    }

    static JSONObject message(int id, String title) throws Exception {
        // The title doubles as the ticker, and the message text is "Open to see " plus the title,
        // which the detail page shows as-is.
        return new JSONObject().put("ids", "12").put("title", title).put("ticker", title).put("message", "Open to see " + title).put("notificationID", id);
    }

    static NotificationDetails row(Context context, int id) {
        // The query is parameterised by ID; get(0) throws if no row matches.
        return new DbHelper(context).getNotifications("SELECT * FROM NOTIFICATIONS WHERE ID = ?", new String[]{String.valueOf(id)}).get(0);
    }

    static String rowText(ListAdapter adapter, int position, int id) {
        // Each call builds a fresh row view with no convertView and no parent, so it reads only
        // the adapter's binding for that position.
        return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
    }

    @Test
    public void menuListsTheStoredNotificationsReadAndUnreadAndARowOpensIt() throws Exception {
        Context context = AppState.signedIn();
        stored(context, 11, message(11, "Old news"));
        String newest = stored(context, 12, message(12, "New frames"));
        // Row 11 is marked opened and read, so the list shows it as Read while row 12 stays
        // Unread.
        new DbHelper(context).updateNotification(11, 1, 1);
        FirstPage home = Robolectric.buildActivity(FirstPage.class).setup().get();

        shadowOf(home).clickMenuItem(R.id.main_menu_notified);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Notifications.class.getName(), open.getComponent().getClassName());
        Notifications list = Robolectric.buildActivity(Notifications.class, open).setup().get();

        ListView rows = list.findViewById(R.id.notifiedList);
        // The newest row, 12, is at position 0 and row 11 is at position 1.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("New frames", rowText(rows.getAdapter(), 0, R.id.notoficationsItemType));
        assertEquals("Unread", rowText(rows.getAdapter(), 0, R.id.notoficationsItemViewed));
        assertEquals("Old news", rowText(rows.getAdapter(), 1, R.id.notoficationsItemType));
        assertEquals("Read", rowText(rows.getAdapter(), 1, R.id.notoficationsItemViewed));
        assertEquals("5-3-2024 9:7:0", rowText(rows.getAdapter(), 1, R.id.notoficationsItemDateTime));

        shadowOf(rows).performItemClick(0);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(DSNotification.class.getName(), detail.getComponent().getClassName());
        // The clicked row's JSON is passed on unchanged as the mData extra.
        assertEquals(newest, detail.getStringExtra("mData"));
    }

    @Test
    public void notificationShowsItsImageGridMessageAndVisitButtonAndIsMarkedOpenedThenRead() throws Exception {
        Context context = AppState.signedIn();
        Robolectric.setupContentProvider(PicassoProvider.class); // Android starts the app's declared providers; Robolectric doesn't
        String data = stored(context, 21, message(21, "New frames").put("url", "https://app.example/frames")
                .put("imageUrl", FRAMES + "1.png," + FRAMES + "2.png,\n" + FRAMES + "3.png"));

        DSNotification page = Robolectric.buildActivity(DSNotification.class, new Intent(context, DSNotification.class).putExtra("mData", data)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The action bar title is the notification title prefixed with two spaces.
        assertEquals("  New frames", page.getSupportActionBar().getTitle().toString());
        // Opening a notification that has a link sets OPEN to 1 but leaves READ at 0.
        assertEquals(1, row(context, 21).getOpen());
        assertEquals(0, row(context, 21).getRead());
        RelativeLayout content = page.findViewById(R.id.rlDsNotification);
        // The content children are the image grid, the message and the button, in that order.
        ViewGroup grid = (ViewGroup) content.getChildAt(0);
        assertEquals(3, grid.getChildCount());
        View first = grid.getChildAt(0), second = grid.getChildAt(1), third = grid.getChildAt(2);
        // Thumbnails are half the screen width in height, so two share a row and the third wraps
        // onto a second row.
        assertEquals(page.getResources().getDisplayMetrics().widthPixels / 2, first.getHeight());
        assertEquals(first.getTop(), second.getTop());
        assertEquals("the third thumbnail starts a second row", first.getBottom(), third.getTop());
        assertEquals("Open to see New frames", ((TextView) content.getChildAt(1)).getText().toString());
        Button visit = (Button) content.getChildAt(2);
        assertEquals("VISIT", visit.getText().toString());

        // Clicking a thumbnail opens the gallery with that thumbnail's own URL.
        third.performClick();
        Intent gallery = shadowOf(page).getNextStartedActivity();
        assertEquals(DS_Gallery_Selected_Image.class.getName(), gallery.getComponent().getClassName());
        assertEquals(FRAMES + "3.png", gallery.getStringExtra("SelectedImage"));
        // The test keeps idling until Picasso delivers the second thumbnail's drawable.
        assertNotNull("thumbnail not loaded through the resize proxy", AppState.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // Picasso's dispatcher batches on the clock
            return ((ImageView) second).getDrawable();
        }));

        // VISIT opens the web view with the message's url, and only then is READ set to 1.
        visit.performClick();
        Intent web = shadowOf(page).getNextStartedActivity();
        assertEquals(Webview.class.getName(), web.getComponent().getClassName());
        assertEquals("https://app.example/frames", web.getStringExtra("url"));
        assertEquals(1, row(context, 21).getRead());
    }

    @Test
    public void withoutNotificationsOrALinkTheScreensDoWhatTheCodeChecksFor() throws Exception {
        Context context = AppState.signedIn();
        Notifications empty = Robolectric.buildActivity(Notifications.class).setup().get();
        // With no rows, a toast is shown and the list is left without an adapter.
        assertEquals("NOTIFICATIONS NOT FOUND!", ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) empty.findViewById(R.id.notifiedList)).getAdapter());

        // A message with no url gets a single image and no VISIT button.
        String data = stored(context, 31, message(31, "Offer").put("imageUrl", FRAMES + "2.png"));
        DSNotification page = Robolectric.buildActivity(DSNotification.class, new Intent(context, DSNotification.class).putExtra("mData", data)).setup().get();
        assertEquals("no link: read at once", 1, row(context, 31).getRead());
        RelativeLayout content = page.findViewById(R.id.rlDsNotification);
        assertEquals("image and message, no button", 2, content.getChildCount());
        ImageView image = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        BitmapDrawable picture = AppState.idleUntil(() -> (BitmapDrawable) image.getDrawable());
        assertEquals(24, picture.getBitmap().getWidth());
        // A lone image also opens the gallery when clicked.
        image.performClick();
        assertEquals(FRAMES + "2.png", shadowOf(page).getNextStartedActivity().getStringExtra("SelectedImage"));
    }

    @Test
    public void anUpdateRebuildsAnOlderTableSoItsNotificationsGetIds() throws Exception {
        Context context = AppState.signedIn();
        // The table as an older version kept it, without the ID column.
        context.deleteDatabase(DbHelper.DB);
        SQLiteDatabase old = context.openOrCreateDatabase(DbHelper.DB, Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE NOTIFICATIONS (DATA TEXT, DATEANDTIME TEXT, OPEN INTEGER, READ INTEGER)");
        old.execSQL("INSERT INTO NOTIFICATIONS VALUES (?, '5-3-2024 9:7:0', 0, 0)", new Object[]{message(11, "Old news").toString()});
        // Setting the version one below DbHelper.VERSION makes DbHelper run its upgrade on the
        // next open.
        old.setVersion(DbHelper.VERSION - 1);
        old.close();

        // This first access through DbHelper triggers the rebuild. The old row receives ID 1, so
        // updating ID 1 reaches it.
        new DbHelper(context).updateNotification(1, 1, 1);
        // The title, read from the row's JSON data, survives the rebuild.
        assertEquals("Old news", row(context, 1).getTitle());
        assertEquals(1, row(context, 1).getRead());
    }
}
