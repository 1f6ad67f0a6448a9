/*
 * Drives MyFirebaseMessagingService with FCM data messages under Robolectric and checks what each
 * message leaves behind: a posted notification and its tap intent, rows in DbHelper tables, state
 * held in mCons, the stored user, and the next service started. Each test signs in through
 * AppState, hands one or more payloads to a newly created service through receive, and then polls
 * the main looper with AppState.idleUntil before asserting. Payloads arrive in one of two forms. A
 * notificationData key carries a flat offer object. An fcmData key carries a type and data
 * envelope, and its type selects the handling path.
 */
package in.ixradex.discover_branding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    /**
     * Image URL placed in every offer payload; the first test expects the picture loaded from it
     * to be 32 pixels wide.
     */
    static final String OFFER_IMAGE = "https://images.example/notifications/festival-offer.png";

    /** A data message as FCM hands it to the service. */
    static MyFirebaseMessagingService receive(String key, Object value) {
        // Each message gets a new service instance, so the service started from that message can
        // be read off that instance's own shadow.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // RemoteMessage data values are strings, so a JSONObject is passed as its toString.
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm").addData(key, value.toString()).build());
        return service;
    }

    static List<Notification> shown(Context context) {
        // Returns every notification posted through the shadow NotificationManager, including
        // those from earlier receive calls in the same test.
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    static Notification firstShown(Context context) throws InterruptedException {
        // The lambda returns null while nothing is posted and the first notification once one is;
        // callers assert the result is not null.
        return AppState.idleUntil(() -> shown(context).isEmpty() ? null : shown(context).get(0));
    }

    static JSONObject offer(int id) throws Exception {
        // Carries every field the notificationData path reads; the id becomes the stored row's id,
        // and the last test reuses one id to check that repeats are turned away.
        return new JSONObject().put("ids", "12").put("title", "Festival offer").put("ticker", "New festival frames")
                .put("message", "Diwali frames are ready to use").put("notificationID", id).put("imageUrl", OFFER_IMAGE);
    }

    @Test
    public void notificationDataIsStoredAndShownOnItsChannelAndOpensDSNotification() throws Exception {
        Context context = AppState.signedIn();
        // Kept as the exact string so the tap intent's mData extra can be compared to it
        // unchanged.
        String data = offer(7001).toString();

        MyFirebaseMessagingService service = receive("notificationData", data);

        Notification shown = firstShown(context);
        assertNotNull("no notification shown", shown);
        // The payload names no channel, so the channel id comes from the service itself.
        assertEquals("DS_BRANDING_01", shown.getChannelId());
        assertEquals("Festival offer", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Diwali frames are ready to use", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // 32 is the width of the image served for OFFER_IMAGE, so this shows the picture was
        // fetched and attached as the big picture.
        assertEquals(32, ((Bitmap) shown.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        // The content intent is a PendingIntent; its shadow exposes the Intent it wraps.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(DSNotification.class.getName(), tap.getComponent().getClassName());
        assertEquals(data, tap.getStringExtra("mData"));

        // A new DbHelper on the same context reads the database the service wrote to.
        ArrayList<NotificationDetails> stored = new DbHelper(context).getNotifications("SELECT * FROM NOTIFICATIONS", null);
        assertEquals(1, stored.size());
        assertEquals(7001, stored.get(0).get_ID());
        assertEquals("Festival offer", stored.get(0).getTitle());
        // New offers are stored unread, with the read flag at 0.
        assertEquals(0, stored.get(0).getRead());
        assertEquals(DSServices.class.getName(), shadowOf(service).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void thoughtNotificationBuildsTheThoughtAndOpensThoughtEditor() throws Exception {
        Context context = AppState.signedIn();
        // Clears the cached thought list so the later check sees only what this message adds.
        mCons.setThoughtList(null);
        JSONObject thought = new JSONObject().put("title", "Thought of the day").put("text", "<b>Begin</b> where you are")
                .put("imageUrl", "https://images.example/notifications/thought-sunrise.png").put("tags", new org.json.JSONArray().put("motivation").put("morning"))
                .put("lang", "en").put("author", "A. Rao");

        // The type selects the thought branch, and data carries the thought as a nested object
        // rather than as a string.
        receive("fcmData", new JSONObject().put("type", "thoughtNotification").put("data", thought));

        Notification shown = firstShown(context);
        assertNotNull("no notification shown", shown);
        assertEquals("Thought of the day", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification body shows the text with its HTML markup removed, while the ThoughtItem
        // keeps the raw markup.
        assertEquals("Begin where you are", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ThoughtEditor.class.getName(), tap.getComponent().getClassName());
        assertEquals("thoughtNotification", tap.getStringExtra("type"));

        ThoughtItem item = mCons.getThoughtItemToEdit();
        assertEquals("<b>Begin</b> where you are", item.getText());
        assertEquals("A. Rao", item.getAuthor());
        assertEquals("en", item.getLanguage());
        // The tags array becomes the item's categories in the same order.
        assertArrayEquals(new String[]{"motivation", "morning"}, item.getCategories());
        // The image loads in the background; 30 is the width of the image behind this URL, which
        // is distinct from the offer's 32.
        assertEquals(30, AppState.idleUntil(item::getImageBitmap).getWidth());
        // The thought list is also filled later, so it is polled before its first entry is read.
        assertEquals("<b>Begin</b> where you are", AppState.idleUntil(mCons::getThoughtList).get(0).getText());
    }

    @Test
    public void formSubmissionIsStoredAndItsNotificationOpensTheResponse() throws Exception {
        Context context = AppState.signedIn();
        DbHelper db = new DbHelper(context);
        // A local form with id 4 and online id 17, matching the submission's app_id and form_id;
        // its name appears in the notification title.
        FormBuilderForm form = new FormBuilderForm();
        form.setId(4);
        form.setOnlineID(17);
        form.setName("Wedding enquiry");
        db.insertForm(form);
        JSONObject submission = new JSONObject().put("form_id", 17).put("app_id", 4).put("id", 9001)
                .put("submittedData", new JSONObject().put("name", "Ravi").put("event", "Wedding"));

        receive("fcmData", new JSONObject().put("type", "formSubmission").put("data", submission));

        // Read before any waiting, so the response row is written during onMessageReceived itself,
        // ahead of the notification.
        ArrayList<FormResponse> responses = db.getFormResponses("SELECT * FROM FORMS_RESPONSE", null);
        assertEquals(1, responses.size());
        assertEquals(9001, responses.get(0).getId());
        // The response is stored under the local form id, which is the payload's app_id of 4, not
        // its form_id of 17.
        assertEquals(4, responses.get(0).getFormID());
        assertEquals("Ravi", responses.get(0).getResponse().getString("name"));
        Notification shown = firstShown(context);
        assertNotNull("no notification shown", shown);
        assertEquals("Form Wedding enquiry Submitted", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(FormResponseActivity.class.getName(), tap.getComponent().getClassName());
        // nID carries the response id, not the form id; the -1 default makes a missing extra fail
        // the check.
        assertEquals(9001, tap.getIntExtra("nID", -1));
    }

    @Test
    public void forceToUpdateLicenseStoresTheUserItCarries() throws Exception {
        Context context = AppState.signedIn();
        // Starts from the signed-in user's JSON and changes two fields, so the stored user differs
        // only where the message says.
        JSONObject user = new JSONObject(AppState.USER).put("name", "Asha R. Rao").put("city", "Nashik");

        MyFirebaseMessagingService service = receive("fcmData", new JSONObject().put("type", "ForceToUpdateLicense").put("data", user));

        User stored = new User();
        // Reads the user back through MFunctions and parses it into a new User, the same way the
        // app does.
        stored.setUserData(new MFunctions(context).getUser(context));
        assertEquals("Asha R. Rao", stored.getName());
        assertEquals("Nashik", stored.getCity());
        // This message type updates the stored user and posts no notification.
        assertTrue(shown(context).isEmpty());
        assertEquals(DSServices.class.getName(), shadowOf(service).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void messagesTheCodeTurnsAwayShowNothing() throws Exception {
        Context context = AppState.signedIn();
        DbHelper db = new DbHelper(context);

        // An offer with no title.
        JSONObject untitled = offer(7100);
        untitled.remove("title");
        receive("notificationData", untitled);
        // A formSubmission message with no data object.
        receive("fcmData", new JSONObject().put("type", "formSubmission"));
        // A submission for app_id 8, which matches no form stored in this test.
        receive("fcmData", new JSONObject().put("type", "formSubmission").put("data", new JSONObject().put("form_id", 17)
                .put("app_id", 8).put("id", 9002).put("submittedData", new JSONObject().put("name", "Meera"))));
        // Advances three seconds of looper time so that any delayed work from the three messages
        // has run before the absence checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // When the table has no rows, getNotifications returns null rather than an empty list.
        assertNull(db.getNotifications("SELECT * FROM NOTIFICATIONS", null));
        assertTrue(shown(context).isEmpty());
        // A submission with no matching form is still stored; only its notification is skipped.
        assertEquals("no form 8 here: the response is kept, unannounced", 9002, db.getFormResponses("SELECT * FROM FORMS_RESPONSE", null).get(0).getId());

        // Both offers share id 7101, so the second must leave neither a new notification nor a
        // changed title behind.
        receive("notificationData", offer(7101).put("title", "First"));
        receive("notificationData", offer(7101).put("title", "Same id again"));
        assertNotNull(firstShown(context));
        // Waits again so that a late second notification would show up in the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, shown(context).size());
        assertEquals("First", db.getNotifications("SELECT * FROM NOTIFICATIONS", null).get(0).getTitle());
    }
}
