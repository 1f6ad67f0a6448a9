/*
 * Tests the contacts tab of the contacts screen under Robolectric and defines Phone, the test
 * support the contacts tests share. The tests cover importing phone contacts once the runtime
 * permission is granted, searching, selecting and deleting stored contacts, and turning a
 * selection plus a saved template into the SMS list handed to preview. Phone plays two roles:
 * registered as a ContentProvider under the contacts authority, it answers the app's contact
 * queries from an in-memory SQLite book that its static helpers fill, and its other helpers reset
 * the app's shared mCons state, open screens as a user would, and find, read and press dialogs.
 * device() has to run before contact(), group() or any provider query, since it creates the book
 * and registers the provider.
 */
package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    @Test
    public void phoneContactsAreImportedOnceThePermissionIsGrantedAndOpenTheirDetails() throws Exception {
        Phone.device();
        // Six phone rows mixing a country prefix, a leading zero, spaces and a dash, a five-digit
        // code and a second row for contact 1; the test expects four unique ten-digit numbers to
        // be stored.
        Phone.contact(1, "Ravi Kumar", "+91 98450-12345");
        Phone.contact(2, "Meena Shah", "09845012346");
        Phone.contact(3, "Short Code", "12345");
        Phone.contact(1, "Ravi Kumar", "9845012345");
        Phone.contact(4, "Salim Khan", "+971 50 123 4567");
        Phone.contact(5, "Vikram Rao", "97150 12345");

        ManageContacts manage = Phone.openManageContacts();
        // Without READ_CONTACTS, Yes leads to an explanation whose OK triggers the runtime
        // request, checked here by its request code.
        Phone.waitFor("Contacts not available yet!\nDo you want to fetch contacts?");
        Phone.press("Yes");
        Phone.press("OK");
        assertEquals(7913, shadowOf(manage).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The test grants the permission and delivers the result callback itself, with the same
        // request code the screen used.
        manage.onRequestPermissionsResult(7913, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        Phone.idle();
        assertEquals("Contacts Permission Granted", ShadowToast.getTextOfLatestToast());
        // After the grant the screen offers to fetch again, and this time the import runs.
        Phone.waitFor("Contacts not available yet!\nDo you want to fetch contacts?");
        Phone.press("Yes");

        // Waits for the background import to finish: four rows stored and no progress dialog
        // showing.
        assertNotNull(AppState.idleUntil(() -> Phone.stored().size() == 4 && Phone.progress() == null));
        assertEquals("Total Unique Contacts: 4", ShadowToast.getTextOfLatestToast());
        ListView list = manage.findViewById(R.id.lvContactsFragment);
        // Numbers are stored without country code, leading zero or separators; the stored order
        // puts contact 2 before contact 1.
        assertEquals("9845012346", Phone.stored().get(0).getNumber());
        assertEquals("9845012345", Phone.stored().get(1).getNumber());
        assertEquals("9715012345", Phone.stored().get(3).getNumber());

        // Tapping a row and picking entry 1 starts ContactDetails for that contact, with its
        // profile editable.
        list.performItemClick(null, 1, 1);
        Phone.pick(1);
        ContactDetails details = Robolectric.buildActivity(ContactDetails.class, shadowOf(manage).getNextStartedActivity()).setup().get();
        assertEquals("Ravi Kumar", Phone.text(details, R.id.etContactDetailsName));
        assertTrue(details.findViewById(R.id.tvContactDetailsEditProfile).isShown());
    }

    @Test
    public void storedContactsAreSearchedSelectedAndDeleted() throws Exception {
        Phone.device();
        Phone.store("Ravi Kumar", "9845012345");
        Phone.store("Meena Shah", "9845012346");
        Phone.store("Anil Joshi", "9822012347");
        ManageContacts manage = Phone.openManageContacts();
        ListView list = manage.findViewById(R.id.lvContactsFragment);
        // The test idles until the list's adapter is set before counting rows.
        assertNotNull(AppState.idleUntil(() -> list.getAdapter() != null));
        assertEquals(3, list.getAdapter().getCount());

        // Search matches names regardless of case and numbers by a run of their digits; the empty
        // query below restores all three rows.
        Phone.type(manage, R.id.etContactsFragmentSearch, "meena");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("9845012346", ((ContactsList) list.getAdapter().getItem(0)).getNumber());
        Phone.type(manage, R.id.etContactsFragmentSearch, "98220");
        assertEquals("Anil Joshi", ((ContactsList) list.getAdapter().getItem(0)).getName());
        Phone.type(manage, R.id.etContactsFragmentSearch, "");
        assertEquals(3, list.getAdapter().getCount());

        ((CheckBox) manage.findViewById(R.id.cbContactsFragmentCheckAll)).setChecked(true);
        TextView total = manage.findViewById(R.id.tvContactsFragmentTotalSelected);
        // Check-all selects every listed row and the counter shows the total.
        assertEquals("Contacts Selected: 3", total.getText().toString());
        ((CheckBox) manage.findViewById(R.id.cbContactsFragmentCheckAll)).setChecked(false);

        // Long-clicking row 0 starts selection and clicking row 2 adds to it, so the middle
        // contact is the only one kept after deletion.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.performItemClick(null, 2, 2);
        assertEquals("Contacts Selected: 2", total.getText().toString());
        manage.findViewById(R.id.llContactsFragmentDeleteSelected).performClick();
        Phone.press("Delete");
        assertEquals("Total 2 contacts deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
        // The deletion reaches the database, not just the list.
        assertEquals(1, Phone.stored().size());
        assertEquals("Meena Shah", Phone.stored().get(0).getName());
    }

    @Test
    public void selectedContactsWithTheChosenTemplateBecomeTheListHandedToPreview() throws Exception {
        Phone.device();
        Phone.store("Ravi Kumar", "9845012345");
        Phone.store("Meena Shah", "9845012346");
        // An earlier visit updated schedule 7: its recipients were picked here before.
        Robolectric.buildActivity(ManageContacts.class, new Intent(RuntimeEnvironment.getApplication(), ManageContacts.class)
                .putExtra("updateSchedule", 7)).setup().get().finish();
        ManageContacts manage = Phone.openManageContacts();
        ListView list = manage.findViewById(R.id.lvContactsFragment);
        AppState.idleUntil(() -> list.getAdapter() != null);
        ((CheckBox) manage.findViewById(R.id.cbContactsFragmentCheckAll)).setChecked(true);

        // Sending with a selection but no message warns and starts MessageTemplates in
        // message-selection mode.
        manage.findViewById(R.id.llContactsFragmentSendMessage).performClick();
        assertEquals("Message not available yet!", ShadowToast.getTextOfLatestToast());
        Intent choose = shadowOf(manage).getNextStartedActivity();
        assertTrue(choose.getBooleanExtra("isMessageSelection", false));
        MessageTemplates templates = Robolectric.buildActivity(MessageTemplates.class, choose).setup().get();
        Phone.type(templates, R.id.etMessageTemplatesMessage, "Hi {#name#}, your offer code is sent to {#mobile#}.");
        // Save asks for a template name in a dialog and stores the typed text under it.
        templates.findViewById(R.id.btnMessageTemplatesSave).performClick();
        Phone.idle();
        Phone.inDialog(EditText.class).setText("Offer");
        Phone.press("Save");
        assertEquals("Template Saved", ShadowToast.getTextOfLatestToast());
        ((ListView) templates.findViewById(R.id.lvMessageTemplates)).performItemClick(null, 0, 0);
        Phone.idle();
        // Entry 0 for the tapped template chooses it and finishes MessageTemplates, returning to
        // the contacts screen.
        Phone.pick(0);
        assertTrue(templates.isFinishing());

        // With a template now chosen, the same button prepares the list for preview.
        manage.findViewById(R.id.llContactsFragmentSendMessage).performClick();
        ArrayList<SMSList> sms = Phone.preview(manage);
        assertEquals(2, sms.size());
        // Placeholders are filled per recipient, and each SMS also carries the contact's name and
        // stored id.
        assertEquals("Hi Meena Shah, your offer code is sent to 9845012346.", sms.get(0).getMessage());
        assertEquals("9845012346", sms.get(0).getSendTo());
        assertEquals("Meena Shah", sms.get(0).getSendToName());
        assertEquals(Phone.stored().get(0).getId(), sms.get(0).getcID());
        assertEquals("Hi Ravi Kumar, your offer code is sent to 9845012345.", sms.get(1).getMessage());
    }
}

/** The phone's contacts provider (phones, phone lookup, groups, memberships) over a book the test fills; and dialogs. */
final class Phone extends ContentProvider {
    /**
     * A new in-memory database per device() call; static so the provider instance Robolectric
     * creates and the static helpers share it.
     */
    private static SQLiteDatabase book;

    /**
     * AppState.USER with sms_token and sms_url fields spliced in at the closing brace, so the user
     * has an SMS account.
     */
    static final String USER = AppState.USER.replace("}", ",\"sms_token\":\"sms-token-12\",\"sms_url\":\"https://sms-portal.example/api/\"}");

    /** A signed-in device whose user has an SMS account, no contacts state in mCons and an empty phone book. */
    static Context device() {
        Context context = AppState.signedIn();
        // The user is saved both to storage and into mCons, so screens reading either see the same
        // account.
        new MFunctions(context).saveUser(context, USER);
        User user = new User();
        user.setUserData(USER);
        mCons.setUser(user);
        // mCons is static and outlives each test, so the contacts, message, permission and image
        // values it holds are cleared here.
        mCons.setContactsList(null);
        mCons.setSelectedContactsList(null);
        mCons.setContactsGroupList(null);
        mCons.setCurrentCSVData(null);
        mCons.setMessageToSend(null);
        mCons.setTemplateMessageToSend(false);
        mCons.setSelectedTemplateMessageToSend(null);
        mCons.setSMSListToPreview(null);
        mCons.setContactPermission(false);
        mCons.contactPermission = false;
        mCons.setStoragePermission(false);
        mCons.setImageForCrop(null);
        mCons.setCroppedBitmap(null);
        // SQLiteDatabase.create(null) opens an in-memory database, so each call starts with an
        // empty book.
        book = SQLiteDatabase.create(null);
        // Phone rows are data rows: their ids run apart from the contacts' ids, as on a phone.
        book.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, display_name TEXT, data1 TEXT, data2 INTEGER)");
        // Setting the AUTOINCREMENT sequence to 500 makes the first phone row's _id 501.
        book.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES ('phones', 500)");
        // groups and data carry the columns the app reads from the contacts groups and data
        // tables; data holds only group-membership rows.
        book.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT)");
        book.execSQL("CREATE TABLE data (contact_id INTEGER, display_name TEXT, data1 TEXT, mimetype TEXT)");
        // Registers this class under ContactsContract.AUTHORITY, so the app's ContentResolver
        // calls on contacts URIs reach query() below.
        Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
        return context;
    }

    /**
     * Adds one mobile-type phone row; repeating a contact id adds another number for the same
     * contact.
     */
    static void contact(int contactId, String name, String number) {
        ContentValues row = new ContentValues();
        row.put("contact_id", contactId);
        row.put("display_name", name);
        row.put("data1", number);
        row.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        book.insert("phones", null, row);
    }

    /**
     * Adds a group and one membership row per contact id, copying the name from that contact's
     * first phone row; a contact not yet added with contact() gets no membership row.
     */
    static void group(int groupId, String title, int... contactIds) {
        book.execSQL("INSERT INTO groups VALUES (?, ?)", new Object[]{groupId, title});
        for (int contactId : contactIds) {
            book.execSQL("INSERT INTO data SELECT contact_id, display_name, ?, ? FROM phones WHERE contact_id = ? LIMIT 1",
                    new Object[]{String.valueOf(groupId), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, contactId});
        }
    }

    /** A contact kept in the app's CONTACTS database, as ContactDetails saves one. */
    static int store(String name, String number) {
        ContactsList contact = new ContactsList();
        contact.setName(name);
        contact.setNumber(number);
        // Returns the id the app's database assigns, which the group tests put into member lists.
        return new ContactsMysql(RuntimeEnvironment.getApplication()).addContact(contact);
    }

    static ArrayList<ContactsList> stored() {
        // A null result becomes an empty list, so callers can always check size().
        ArrayList<ContactsList> rows = new ContactsMysql(RuntimeEnvironment.getApplication()).getContacts("SELECT * FROM CONTACT_TABLE", null);
        return rows == null ? new ArrayList<>() : rows;
    }

    static ActivityController<ManageContacts> manageScreen;

    /** SMS Services' Contacts entry, as the user opens it. */
    static ManageContacts openManageContacts() {
        SMSServices services = Robolectric.buildActivity(SMSServices.class).setup().get();
        services.findViewById(R.id.llSMSServicesContacts).performClick();
        // The screen is built from the intent SMSServices started, so it receives the extras the
        // real entry passes.
        manageScreen = Robolectric.buildActivity(ManageContacts.class, shadowOf(services).getNextStartedActivity()).setup();
        // Runs posted main-thread work so dialogs shown on opening are up before the caller looks.
        idle();
        return manageScreen.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ProgressDialog progress() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only a dialog still showing counts, so null means no progress dialog is on screen.
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return (ProgressDialog) dialog;
            }
        }
        return null;
    }

    /** The last dialog still on screen, progress dialogs aside. */
    static Dialog shown() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Scans from the newest dialog so the one on top is found; null when none but progress
        // dialogs are showing.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && !(dialogs.get(i) instanceof ProgressDialog)) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** Runs the app until a dialog with this message is on screen. */
    static void waitFor(String message) throws InterruptedException {
        assertNotNull("no dialog: " + message, AppState.idleUntil(() -> shown() != null && message.equals(message())));
    }

    static String message() {
        // Requires a dialog to be showing; returns null for dialogs without the standard message
        // view, such as list dialogs.
        TextView message = shown().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The prepared-list dialog's Preview: SMSPreview opens, and the SMS list handed to it. */
    static ArrayList<SMSList> preview(Activity screen) {
        // Must be called while the prepared-list dialog is on top; the list is read from mCons,
        // where it is kept for SMSPreview.
        assertEquals("SMS List Prepared Successfully.", message());
        press("Preview");
        assertEquals(SMSPreview.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        return mCons.getSMSListToPreview();
    }

    /** Presses a button of the dialog on screen, its own or one in its view. */
    static void press(String label) {
        // Buttons are gathered across the whole decor view, so both an AlertDialog's own buttons
        // and buttons in a custom layout match; the first with the label wins.
        for (Button button : allInDialog(Button.class)) {
            // contentEquals compares the button's CharSequence text directly.
            if (label.contentEquals(button.getText())) {
                button.performClick();
                idle();
                return;
            }
        }
        // The error names the dialog's message, showing which dialog lacked the button.
        throw new AssertionError("no " + label + " on " + message());
    }

    /** Taps an entry of the list dialog on screen. */
    static void pick(int which) {
        inDialog(ListView.class).performItemClick(null, which, which);
        idle();
    }

    static void type(Activity screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
    }

    static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    /** The text of a view in the list's row at this position. */
    static String row(ListView list, int position, int viewId) {
        // Builds a fresh row view from the adapter, so the data for that position is read even
        // when the row is not laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    /** The first view of this type in the dialog on screen. */
    static <T extends View> T inDialog(Class<T> type) {
        // Throws IndexOutOfBoundsException when the dialog holds no such view.
        return allInDialog(type).get(0);
    }

    static <T extends View> List<T> allInDialog(Class<T> type) {
        List<T> found = new ArrayList<>();
        // Requires shown() to return a dialog, or this throws NullPointerException.
        collect(shown().getWindow().getDecorView(), type, found);
        return found;
    }

    /**
     * Depth-first in child order; a matching view is added and its children are not searched, so a
     * view of the type nested in another is skipped.
     */
    static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Routes by the first path segment: data with further segments reads the phone table, bare
        // data the membership table, groups and phone_lookup as named, and any other path gives
        // null.
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        if (first.equals("data")) {
            // groupBy and having are not used; the app's projection, selection, arguments and sort
            // pass straight to SQLite.
            return book.query(path.size() > 1 ? "phones" : "data", projection, selection, args, null, null, sortOrder);
        } else if (first.equals("groups")) {
            return book.query("groups", projection, selection, args, null, null, sortOrder);
        } else if (first.equals("phone_lookup")) {
            // Dashes and spaces are stripped from stored numbers and any number ending with the
            // looked-up one matches, so looking up 9845012345 finds the row stored as +91
            // 98450-12345.
            return book.rawQuery("SELECT contact_id AS _id, display_name FROM phones WHERE replace(replace(data1, '-', ''), ' ', '') LIKE ?",
                    new String[]{"%" + path.get(1)});
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are ignored: insert returns no uri, and delete and update report zero rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
