/*
 * Tests the form screens under Robolectric: the submissions list, one submission's answers, and
 * the statistics screen. Helpers seed forms and responses straight into DbHelper, then open
 * screens by tapping a FirstPage tile so each test follows the user's path; tile 8 leads to
 * FormSubmissions and tile 9 to FormStatistics. The submission tests check list order, the details
 * dialog, per-form filtering and the CSV export under the app's external downloads folder. The
 * statistics tests set a user with or without formBuilder credentials, then check fetched counts,
 * a date-range search and date validation.
 */
package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FormsTest {

    static void storeForm(Context context, int id, String name) {
        FormBuilderForm form = new FormBuilderForm();
        form.setId(id);
        // The online id is derived as the local id plus 13, so id 4 gets 17.
        form.setOnlineID(id + 13);
        form.setName(name);
        new DbHelper(context).insertForm(form);
    }

    /** Stores a response as FCMHandler does for a formSubmission message. */
    static void storeResponse(Context context, int id, int formID, JSONObject answers) {
        FormResponse response = new FormResponse();
        response.setId(id);
        response.setFormID(formID);
        response.setOnlineID(formID + 13);
        // Answers are kept as the JSON object's text; its keys become the labels in details and
        // export.
        response.setResponse(answers.toString());
        new DbHelper(context).insertFormResponse(response);
    }

    /** The screen FirstPage's tile at that position opens. */
    static <T extends Activity> T fromTile(int position, Class<T> screen) {
        FirstPage home = Robolectric.buildActivity(FirstPage.class).setup().get();
        ((GridView) home.findViewById(R.id.gvFirstPage)).performItemClick(null, position, position);
        // Checks the tile started the expected screen, then builds that screen from the same
        // intent so its extras carry over.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void formSubmissionsListsResponsesNewestFirstShowsOnesDetailsAndExportsThemAsCsv() throws Exception {
        Context context = AppState.signedIn();
        storeResponse(context, 9001, 4, new JSONObject().put("name", "Ravi").put("event", "Wedding"));
        storeResponse(context, 9002, 5, new JSONObject().put("name", "Meera").put("event", "Naming, ceremony"));

        FormSubmissions page = fromTile(8, FormSubmissions.class);
        assertEquals("Submitted Forms", text(page.findViewById(R.id.tvLabelActionBar)));
        ListView list = page.findViewById(R.id.lvFormSubmissions);
        assertEquals(2, list.getAdapter().getCount());
        // Newest first: response 9002 is row 0 even though it was stored second.
        assertEquals("9002", text(list.getAdapter().getView(0, null, list).findViewById(R.id.tvFormResponseID)));
        assertEquals("9001", text(list.getAdapter().getView(1, null, list).findViewById(R.id.tvFormResponseID)));

        // Tapping row 1, response 9001, opens a dialog listing each answer as key: value on its
        // own line.
        shadowOf(list).performItemClick(1);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("name: Ravi\nevent: Wedding\n", text(details.findViewById(android.R.id.message)));
        details.dismiss();

        page.findViewById(R.id.ivCustomActionbarSelectContacts).performClick();
        assertEquals("File successfully saved", ShadowToast.getTextOfLatestToast());
        // Exactly one file is written, into a csv folder under the app's external downloads
        // directory.
        File[] saved = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "csv").listFiles();
        assertEquals(1, saved.length);
        String[] csv = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8).split("\n");
        assertEquals("ID,DATA,DATETIME", csv[0]);
        // Each row is id, answers, then a date-time; answers join as key:value separated by ' | ',
        // and rows are in id order, oldest first.
        assertTrue(csv[1], csv[1].startsWith("9001,name:Ravi | event:Wedding,"));
        // A comma inside an answer becomes '|' so it cannot split the CSV column: 'Naming,
        // ceremony' is written as 'Naming| ceremony'.
        assertTrue(csv[2], csv[2].startsWith("9002,name:Meera | event:Naming| ceremony,"));
        // No file manager here to open the folder: the "File Saved" dialog names the file.
        assertTrue(text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).startsWith("Please check file " + saved[0].getName()));
    }

    @Test
    public void formSubmissionsWithNoneOrForOneForm() throws Exception {
        Context context = AppState.signedIn();
        FormSubmissions empty = fromTile(8, FormSubmissions.class);
        assertEquals(0, ((ListView) empty.findViewById(R.id.lvFormSubmissions)).getAdapter().getCount());
        empty.findViewById(R.id.ivCustomActionbarSelectContacts).performClick();
        // With no responses, export writes nothing and shows no toast.
        assertNull("nothing to export: no file, no message", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "csv").exists());

        storeResponse(context, 9001, 4, new JSONObject().put("name", "Ravi"));
        storeResponse(context, 9002, 5, new JSONObject().put("name", "Meera"));
        // A formID extra limits the list to that form's responses, so only 9002 of form 5 remains.
        FormSubmissions oneForm = Robolectric.buildActivity(FormSubmissions.class,
                new Intent(context, FormSubmissions.class).putExtra("formID", 5)).setup().get();
        ListView list = oneForm.findViewById(R.id.lvFormSubmissions);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("9002", text(list.getAdapter().getView(0, null, list).findViewById(R.id.tvFormResponseID)));
    }

    @Test
    public void aSubmissionPushedWithoutAnswersIsListedTappedAndExported() throws Exception {
        AppState.signedIn();
        // The push carries ids but no answers; the stored submission must still be listed, tapped
        // and exported.
        PushMessageTest.receive("fcmData", new JSONObject().put("type", "formSubmission")
                .put("data", new JSONObject().put("form_id", 17).put("app_id", 4).put("id", 9003)));

        FormSubmissions page = fromTile(8, FormSubmissions.class);
        ListView list = page.findViewById(R.id.lvFormSubmissions);
        assertEquals("9003", text(list.getAdapter().getView(0, null, list).findViewById(R.id.tvFormResponseID)));
        shadowOf(list).performItemClick(0);
        page.findViewById(R.id.ivCustomActionbarSelectContacts).performClick();
        assertEquals("File successfully saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formResponseShowsTheAnswersOfTheSubmissionItWasOpenedFor() throws Exception {
        Context context = AppState.signedIn();
        storeForm(context, 4, "Wedding enquiry");
        storeResponse(context, 9001, 4, new JSONObject().put("name", "Ravi").put("event", "Wedding"));
        storeResponse(context, 9002, 4, new JSONObject().put("name", "Meera"));

        // nID picks the response to show; 9002 of the same form is stored too, to show that only
        // 9001's answers appear.
        FormResponseActivity page = Robolectric.buildActivity(FormResponseActivity.class, new Intent(context, FormResponseActivity.class)
                .putExtra("nID", 9001).putExtra("type", "formSubmission")).setup().get();

        assertEquals("Submission Details", text(page.findViewById(R.id.tvLabelActionBar)));
        assertEquals("Form Name: Wedding enquiry", text(page.findViewById(R.id.tvFormResponseFormName)));
        LinearLayout answers = page.findViewById(R.id.llFormResponseMainContainer);
        // One row per answer key, each holding the label 'key :' and then the value.
        assertEquals(2, answers.getChildCount());
        LinearLayout first = (LinearLayout) answers.getChildAt(0);
        assertEquals("name :", text(first.getChildAt(0)));
        assertEquals("Ravi", text(first.getChildAt(1)));
        assertEquals("Wedding", text(((LinearLayout) answers.getChildAt(1)).getChildAt(1)));
    }

    /** The "Updating Statistics..." dialog (the first date field, focused on opening, shows its picker too). */
    static Dialog progress() {
        // Unlike Phone.progress, this returns a progress dialog even after it is dismissed, so a
        // test can grab it and then wait for it to close.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                return dialog;
            }
        }
        return null;
    }

    static void pickDate(Activity page, int field, int year, int month, int day) {
        page.findViewById(field).performClick();
        // The click shows a DatePickerDialog as the latest dialog; its months count from zero.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs main-thread work left by the date choice before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the signed-in user's JSON, optionally with a formBuilder block of credentials and a
     * Base64-encoded, unwrapped base url that the statistics screen reads.
     */
    static String formsUser(boolean withFormBuilder) throws Exception {
        JSONObject user = new JSONObject(AppState.USER);
        if (withFormBuilder) {
            user.put("formBuilder", new JSONObject().put("id", 31).put("username", "asha.forms").put("password", "fb-pass-4471")
                    .put("token", "fb-token-12").put("api_extension", "api/v2/")
                    .put("url", Base64.encodeToString("https://app.example/forms/".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        }
        return user.toString();
    }

    @Test
    public void formStatisticsFetchesTheUsersStatisticsAndCountsVisitsBetweenTwoDates() throws Exception {
        Context context = AppState.signedIn();
        new MFunctions(context).saveUser(context, formsUser(true));
        storeResponse(context, 9001, 4, new JSONObject().put("name", "Ravi"));

        FormStatistics page = fromTile(9, FormStatistics.class);
        // Opening the screen starts a fetch behind a progress dialog; the test waits for it to
        // appear, then to close.
        Dialog progress = AppState.idleUntil(FormsTest::progress);
        assertNotNull(AppState.idleUntil(() -> !progress.isShowing()));
        // The fetch leaves three stat rows; the one seeded response gives one submit, and visits
        // start at 0 since none fall in the current month.
        assertEquals(3, new DbHelper(context).getFormStats("SELECT * FROM form_builder_stats", null).size());
        assertEquals("1", text(page.findViewById(R.id.tvFormStatisticsTotalSubmits)));
        assertEquals("nothing this month", "0", text(page.findViewById(R.id.tvFormStatisticsTotalVisits)));

        // Month index 2 is the third month because DatePicker months count from zero; the field
        // shows the date as day-month-year.
        pickDate(page, R.id.etFormStatisticsFromDate, 2024, 2, 1);
        pickDate(page, R.id.etFormStatisticsToDate, 2024, 2, 31);
        assertEquals("01-03-2024", text(page.findViewById(R.id.etFormStatisticsFromDate)));
        page.findViewById(R.id.ivFormStatisticsSearchButton).performClick();

        // Searching the range counts three visits from two distinct visitors and lists one row per
        // visit with form id, state and region.
        assertEquals("3", text(page.findViewById(R.id.tvFormStatisticsTotalVisits)));
        assertEquals("2", text(page.findViewById(R.id.tvFormStatisticsUniqueVisitors)));
        LinearLayout rows = page.findViewById(R.id.llFormStatisticsListContainer);
        assertEquals(3, rows.getChildCount());
        assertEquals("17", text(rows.getChildAt(0).findViewById(R.id.tvFormStatisticsItemFormID)));
        assertEquals("Mysuru", text(rows.getChildAt(0).findViewById(R.id.tvFormStatisticsItemState)));
        assertEquals("Karnataka", text(rows.getChildAt(0).findViewById(R.id.tvFormStatisticsItemRegion)));
    }

    @Test
    public void formStatisticsWithDatesTheWrongWayRoundOrAUserWithoutFormCredentials() throws Exception {
        Context context = AppState.signedIn();
        // This user has no formBuilder block, yet opening still shows and closes the progress
        // dialog and leaves visits at 0.
        FormStatistics page = fromTile(9, FormStatistics.class);
        Dialog progress = AppState.idleUntil(FormsTest::progress);
        assertNotNull(AppState.idleUntil(() -> !progress.isShowing()));
        // Advances the main looper two seconds so delayed work settles before the count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0", text(page.findViewById(R.id.tvFormStatisticsTotalVisits)));

        pickDate(page, R.id.etFormStatisticsFromDate, 2024, 2, 20);
        pickDate(page, R.id.etFormStatisticsToDate, 2024, 2, 5);
        page.findViewById(R.id.ivFormStatisticsSearchButton).performClick();
        // A from-date later than the to-date is refused.
        assertEquals("INVALID DATES!", ShadowToast.getTextOfLatestToast());
        ((EditText) page.findViewById(R.id.etFormStatisticsToDate)).setText("");
        page.findViewById(R.id.ivFormStatisticsSearchButton).performClick();
        // Clearing one date is refused with a different message.
        assertEquals("INVALID DATE!", ShadowToast.getTextOfLatestToast());
    }
}
