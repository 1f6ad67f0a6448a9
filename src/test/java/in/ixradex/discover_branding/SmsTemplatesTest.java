/*
 * Tests the MessageTemplates screen under Robolectric by reaching it the way a user does: the
 * first page opens SMSServices, a tile is clicked, and the activity that click started is built.
 * One test covers composing: an empty message is rejected, and a typed message goes to
 * ManageContacts with its extras. The other test walks one template through save, edit, pick, send
 * and delete, checking toasts, the list adapter, the stored database row and the mCons state. Both
 * tests depend on mCons, which persists between them, so each starts through open.
 */
package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsTemplatesTest {

    /**
     * tile is the view id of the SMSServices entry to click; the returned activity is built from
     * the intent that click started.
     */
    private static MessageTemplates open(int tile) throws Exception {
        Sms.asha();
        // mCons outlives a single test, so these three fields are cleared first; later checks such
        // as assertNull on getMessageToSend assume they start empty.
        mCons.setMessageToSend(null);
        mCons.setSelectedTemplateMessageToSend(null);
        mCons.setTemplateMessageToSend(false);
        SMSServices services = Sms.openFromFirstPage();
        services.findViewById(tile).performClick();
        return Robolectric.buildActivity(MessageTemplates.class, shadowOf(services).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aComposedMessageGoesOnToChooseItsRecipients() throws Exception {
        MessageTemplates compose = open(R.id.llSMSServicesCompose);
        assertEquals("Compose SMS", compose.getTitle().toString());
        EditText message = compose.findViewById(R.id.etMessageTemplatesMessage);
        // Next with nothing written must put an error on the message field instead of moving on.
        compose.findViewById(R.id.btnMessageTemplatesNext).performClick();
        assertEquals("Please write a message or select a template!", message.getError().toString());

        message.setText("Hello {#name#}, our offer ends today. {#signature#}");
        compose.findViewById(R.id.btnMessageTemplatesNext).performClick();
        assertEquals("Hello {#name#}, our offer ends today. {#signature#}", mCons.getMessageToSend());
        // Item 1 of the Send To list leads to ManageContacts with typeNumbers true, as the
        // assertions below check.
        Sms.dialog("Send To").getListView().performItemClick(null, 1, 1);

        Intent recipients = shadowOf(compose).getNextStartedActivity();
        assertEquals(ManageContacts.class.getName(), recipients.getComponent().getClassName());
        assertTrue(recipients.getBooleanExtra("typeNumbers", false));
        assertEquals(mCons.getMessageToSend(), recipients.getStringExtra("msg"));
        // The default -1 would show the extra missing, so 0 proves it was sent.
        assertEquals(0, recipients.getIntExtra("updateSchedule", -1));
    }

    @Test
    public void templatesAreSavedEditedPickedAndDeleted() throws Exception {
        MessageTemplates templates = open(R.id.llSMSServicesTemplates);
        ListView list = templates.findViewById(R.id.lvMessageTemplates);
        ((EditText) templates.findViewById(R.id.etMessageTemplatesMessage)).setText("Dear {#name#}, see you at {#city#}.");
        templates.findViewById(R.id.btnMessageTemplatesSave).performClick();
        AlertDialog save = Sms.dialog("Save Template");
        List<EditText> fields = Sms.fields(save);
        // A one-letter name is rejected and the dialog stays open with an error on the field; the
        // same dialog is then reused with Meeting.
        fields.get(0).setText("M");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter template name!", fields.get(0).getError().toString());
        fields.get(0).setText("Meeting");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Template Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
        // Keys are the {#...#} placeholder names in order of appearance, joined by commas: name,
        // then city.
        assertEquals("name,city", templates.templateList.get(0).getKeys());

        list.performItemClick(null, 0, 0);
        // In the Use Template list, this test uses item 0 to pick, 1 to edit and 2 to delete.
        Sms.dialog("Use Template").getListView().performItemClick(null, 1, 1);
        AlertDialog edit = Sms.dialog("Edit Template");
        Sms.fields(edit).get(1).setText("Dear {#name#}, call {#mobile#} today.");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Template Updated", ShadowToast.getTextOfLatestToast());
        // Reading the row straight from the database proves the edit was stored and that the keys
        // were recomputed from the new text as name,mobile.
        SMSTemplateList stored = new ContactsMysql(templates).getTemplates("SELECT * FROM TEMPLATES", null).get(0);
        assertEquals("Dear {#name#}, call {#mobile#} today.", stored.getTemplate());
        assertEquals("name,mobile", stored.getKeys());

        list.performItemClick(null, 0, 0);
        Sms.dialog("Use Template").getListView().performItemClick(null, 0, 0);
        assertTrue(mCons.isTemplateMessageToSend());
        assertEquals("Meeting", mCons.getSelectedTemplateMessageToSend().getName());
        // Picking a template sets the template flag and selection and leaves the plain message
        // null, unlike the compose path.
        assertNull(mCons.getMessageToSend());
        Sms.dialog("Send To").getListView().performItemClick(null, 1, 1);
        ManageContacts typed = Robolectric.buildActivity(ManageContacts.class, shadowOf(templates).getNextStartedActivity()).setup().get();
        Phone.idle();
        Phone.pick(1);
        Phone.inDialog(EditText.class).setText("9845012345");
        Phone.press("Prepare to Send");
        // The expected text has only {#mobile#} replaced by the typed number; {#name#} stays as
        // written.
        assertEquals("Dear {#name#}, call 9845012345 today.", Phone.preview(typed).get(0).getMessage());

        list.performItemClick(null, 0, 0);
        Sms.dialog("Use Template").getListView().performItemClick(null, 2, 2);
        Sms.dialog("Do you want to delete \"Meeting\"?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete's outcome is checked only after queued main-looper work has run, so the toast
        // and empty list are seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Template Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
        // Deleting the picked template also clears the template flag in mCons.
        assertFalse(mCons.isTemplateMessageToSend());
    }
}
