/*
 * Robolectric tests for the CSV tab of ManageContacts. A file written to the cache directory is
 * returned from the picker. Its columns are named from its first row or typed in by hand. Its rows
 * are then listed, searched, selected and previewed as SMS, with {#column#} placeholders filled
 * from each row. pickCsv and panelButton drive the screen; Phone handles dialogs, typing and the
 * preview.
 */
package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsCsvTest {

    /** Opens the CSV tab and picks a CSV file the test writes, as the file picker hands it back. */
    static ManageContacts pickCsv(String csv) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "customers.csv");
        Files.write(file.toPath(), csv.getBytes(StandardCharsets.UTF_8));
        // Storage read permission is granted before the screen opens, so the tab can read the
        // picked file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ManageContacts manage = Phone.openManageContacts();
        // Opening the screen first asks whether to fetch contacts; after No, the pager is moved to
        // position 2, the CSV tab.
        Phone.waitFor("Contacts not available yet!\nDo you want to fetch contacts?");
        Phone.press("No");
        manage.contactsPager.setCurrentItem(2);
        Phone.idle();
        manage.findViewById(R.id.btnCSVFragmentSelectCSV).performClick();
        Intent picker = shadowOf(manage).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The result goes to the screen's own result handler; the looper then runs so the file is
        // read and the key panel is built.
        shadowOf(manage).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Phone.idle();
        return manage;
    }

    /**
     * Matches the panel's buttons by exact label and fails the test if none matches.
     */
    static Button panelButton(ManageContacts manage, String label) {
        List<Button> buttons = new ArrayList<>();
        Phone.collect(manage.findViewById(R.id.llCSVFragmentKeysSelectionBox), Button.class, buttons);
        for (Button button : buttons) {
            if (label.contentEquals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no " + label);
    }

    @Test
    public void aCsvFilesRowsAreListedSearchedSelectedAndSentWithItsColumnsFilled() throws Exception {
        Phone.device();
        // The expected previews show that rows whose message is - are filled into the first row's
        // template with their own fields.
        ManageContacts manage = pickCsv("name,mobile,city,message\n"
                + "Ravi Kumar,9845012345,Pune,Hi {#name#} see you at the {#city#} stall\n"
                + "\"Meena Shah\",9845012346,Nashik,-\n"
                + "Anil Joshi,9822012347,Mumbai,-\n");
        panelButton(manage, "Use as Column's Name").performClick();
        ListView list = manage.findViewById(R.id.lvCSVFragment);
        // With the first row used as names, the header is not a list row, so three rows remain and
        // the quotes around a name are stripped.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Meena Shah", Phone.row(list, 1, R.id.tvContactListItemName));
        assertEquals("Nashik", mCons.getCurrentCSVData().getJSONObject(1).getString("city"));

        manage.findViewById(R.id.llCSVFragmentViewSelected).performClick();
        assertEquals("Contact(s) not selected yet!", ShadowToast.getTextOfLatestToast());
        // The third row is selected first. Then 'sh' matches two names, 'sha' one, and an empty
        // query brings back all three; 'meena' also matches, so search ignores case.
        list.performItemClick(null, 2, 2);
        Phone.type(manage, R.id.etCSVFragmentSearchContacts, "sh");
        assertEquals(2, list.getAdapter().getCount());
        Phone.type(manage, R.id.etCSVFragmentSearchContacts, "sha");
        assertEquals(1, list.getAdapter().getCount());
        Phone.type(manage, R.id.etCSVFragmentSearchContacts, "");
        assertEquals(3, list.getAdapter().getCount());
        Phone.type(manage, R.id.etCSVFragmentSearchContacts, "meena");
        assertEquals(1, list.getAdapter().getCount());
        // Position 0 of the filtered list is the single match, so a second row joins the
        // selection; both are previewed in list order.
        list.performItemClick(null, 0, 0);

        manage.findViewById(R.id.llCSVFragmentSendMessage).performClick();
        ArrayList<SMSList> sms = Phone.preview(manage);
        assertEquals(2, sms.size());
        assertEquals("9845012346", sms.get(0).getSendTo());
        assertEquals("Hi Meena Shah see you at the Nashik stall", sms.get(0).getMessage());
        assertEquals("Hi Anil Joshi see you at the Mumbai stall", sms.get(1).getMessage());
        assertTrue(mCons.isTemplateMessageToSend());
    }

    @Test
    public void aCsvWithoutHeadingsIsFilledOnceItsColumnsAreNamed() throws Exception {
        Phone.device();
        ManageContacts manage = pickCsv("Ravi Kumar,9845012345,Pune,Hi {#name#} see you at the {#city#} stall\n");
        // Without headings, the panel shows one text field per column; the second column, the
        // numbers, comes pre-named MOBILE.
        panelButton(manage, "Names not available in CSV").performClick();
        List<EditText> names = new ArrayList<>();
        Phone.collect(manage.findViewById(R.id.llCSVFragmentKeysSelectionBox), EditText.class, names);
        assertEquals("MOBILE", names.get(1).getText().toString());
        names.get(0).setText("NAME");
        names.get(2).setText("CITY");
        names.get(3).setText("MESSAGE");
        panelButton(manage, "Submit").performClick();

        ((ListView) manage.findViewById(R.id.lvCSVFragment)).performItemClick(null, 0, 0);
        manage.findViewById(R.id.llCSVFragmentSendMessage).performClick();
        // The placeholders are lower case and the typed names are upper case, yet the message
        // fills, so names are matched without regard to case.
        assertEquals("Hi Ravi Kumar see you at the Pune stall", Phone.preview(manage).get(0).getMessage());
    }
}
