/*
 * Checks validation rules around contacts under Robolectric: naming a new group, typing recipient
 * numbers by hand for a composed message, and importing CSV files. Each case starts from
 * Phone.device(), a freshly reset device, and reads its outcome from toasts, dialog messages,
 * field errors or the SMS list handed to preview.
 */
package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ContactsRulesTest {

    @Test
    public void groupNamesNeedTwoCharactersAndMustBeNew() throws Exception {
        Phone.device();
        GroupList family = new GroupList();
        family.setName("Family");
        // A group named Family already exists, so reusing that name must be refused.
        new ContactsMysql(RuntimeEnvironment.getApplication()).addGroup(family);
        ManageContacts manage = Phone.openManageContacts();
        manage.contactsPager.setCurrentItem(1);
        Phone.idle();

        manage.findViewById(R.id.ivCustomActionbarAddContact).performClick();
        Phone.idle();
        // Pressing Create while the name field is still empty is rejected as invalid.
        Phone.press("Create");
        assertEquals("Invalid Group Name!", ShadowToast.getTextOfLatestToast());
        Phone.inDialog(EditText.class).setText("Family");
        Phone.press("Create");
        assertEquals("Group is already exists with same name!", ShadowToast.getTextOfLatestToast());
        Phone.inDialog(EditText.class).setText("Friends");
        Phone.press("Create");
        assertEquals("Do you want to add contacts in group Friends", Phone.message());
        // Later declines adding contacts now but keeps the new group, giving two rows in the
        // groups list.
        Phone.press("Later");
        assertEquals(2, ((ListView) manage.findViewById(R.id.lvContactsGroup)).getAdapter().getCount());
    }

    @Test
    public void typedNumbersMustEachHaveTenDigitsAndFillTheMessage() throws Exception {
        Phone.device();
        // The composeSMS extra opens MessageTemplates for writing a message.
        MessageTemplates compose = Robolectric.buildActivity(MessageTemplates.class, new Intent().putExtra("composeSMS", true)).setup().get();
        Phone.type(compose, R.id.etMessageTemplatesMessage, "Hi {#name#}, call {#mobile#} for the offer");
        compose.findViewById(R.id.btnMessageTemplatesNext).performClick();
        Phone.idle();
        // Entry 1 of the recipient choice starts the next screen with a typeNumbers extra.
        Phone.pick(1);
        Intent typed = shadowOf(compose).getNextStartedActivity();
        assertTrue(typed.hasExtra("typeNumbers"));
        ManageContacts manage = Robolectric.buildActivity(ManageContacts.class, typed).setup().get();
        Phone.idle();
        // On that screen, entry 1 opens the dialog for typing comma-separated numbers.
        Phone.pick(1);

        EditText numbers = Phone.inDialog(EditText.class);
        numbers.setText("9845012345, 98450");
        Phone.press("Prepare to Send");
        // One five-digit number fails the whole entry and puts an error on the field instead of
        // preparing any SMS.
        assertEquals("INVALID MOBILE!", numbers.getError().toString());
        numbers.setText("");
        Phone.press("Prepare to Send");
        // An empty entry is refused with a toast rather than a field error.
        assertEquals("Empty or invalid contacts data!", ShadowToast.getTextOfLatestToast());
        numbers.setText("9845012345, 9822012347");
        Phone.press("Prepare to Send");
        ArrayList<SMSList> sms = Phone.preview(manage);
        assertEquals(2, sms.size());
        assertEquals("9822012347", sms.get(1).getSendTo());
        // Each typed number fills {#mobile#}, while {#name#} is expected to stay as written, since
        // no name is typed.
        assertEquals("Hi {#name#}, call 9822012347 for the offer", sms.get(1).getMessage());
    }

    @Test
    public void csvFilesWithUnevenRowsOrNoNumberColumnAreRefused() throws Exception {
        Phone.device();
        ManageContacts manage = ContactsCsvTest.pickCsv("name,mobile\nRavi Kumar,9845012345\nMeena Shah\n");
        // Rows are counted with the heading as row 1, so the one-column third line is reported as
        // row 3.
        assertTrue(ShadowToast.showedToast("Error: Mismatched columns with headings of rows 3"));
        assertEquals("Invalid CSV FILE!", ShadowToast.getTextOfLatestToast());

        // Each case calls device() again to reset the shared state and phone book before the next
        // file is picked.
        Phone.device();
        manage = ContactsCsvTest.pickCsv("name,city\nRavi Kumar,Pune\n");
        // Confirming headings while no column is set to mobile or number is refused.
        ContactsCsvTest.panelButton(manage, "Use as Column's Name").performClick();
        assertEquals("You have not set any column to mobile/number!", ShadowToast.getTextOfLatestToast());

        Phone.device();
        // A file of bare numbers without headings is accepted; the five-digit entry is left out,
        // leaving two rows with the third number second.
        manage = ContactsCsvTest.pickCsv("9845012345\n98450\n9822012347\n");
        ListView list = manage.findViewById(R.id.lvCSVFragment);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("9822012347", Phone.row(list, 1, R.id.tvContactListItemNumber));
    }
}
