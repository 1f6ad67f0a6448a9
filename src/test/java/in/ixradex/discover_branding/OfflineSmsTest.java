/*
 * Drives the offline SMS flow on a phone set up by Phone. Phone seeds contacts and groups,
 * OfflineSMS composes the text and counts characters and message parts, and ContactData lists
 * contacts, filters them by group and collects picks. A confirmation dialog then sends one SMS per
 * picked number through SmsManager. The sent numbers are written to a .sentReport file, which is
 * read back through ExtraFunctions.readlicense. Each test checks the SmsManager shadow, the toasts
 * and the dialog text.
 */
package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfflineSmsTest {

    /** FirstPage's Offline SMS tile. */
    private static OfflineSMS openOfflineSms() {
        FirstPage home = Robolectric.buildActivity(FirstPage.class).setup().get();
        ((GridView) home.findViewById(R.id.gvFirstPage)).performItemClick(null, 7, 7);
        return Robolectric.buildActivity(OfflineSMS.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** Select Number, and the phone's contacts listed on ContactData. */
    private static ContactData selectNumbers(OfflineSMS compose) throws InterruptedException {
        compose.findViewById(R.id.btnOfflineSmsSelectNumber).performClick();
        Intent next = shadowOf(compose).getNextStartedActivity();
        ContactData data = Robolectric.buildActivity(ContactData.class, next).setup().get();
        ListView list = data.findViewById(R.id.lvContactData);
        // Waits until the contact list has an adapter and no progress is showing, so the counts
        // read afterwards are final.
        AppState.idleUntil(() -> list.getAdapter() != null && Phone.progress() == null);
        return data;
    }

    @Test
    public void aComposedMessageIsSentToThePickedContactsThroughThePhone() throws Exception {
        Context context = Phone.device();
        // Spaces inside the number are stripped; the confirmation later lists it as ten digits.
        Phone.contact(1, "Ravi Kumar", "98450 12345");
        Phone.contact(2, "Meena Shah", "9845012346");
        Phone.contact(4, "Salim Khan", "+971 50 123 4567");
        Phone.contact(5, "Vikram Rao", "97150 12345");
        OfflineSMS compose = openOfflineSms();
        EditText message = compose.findViewById(R.id.etOfflineSMSMessage);
        // 200 characters show 40 in the counter and 2 messages, which matches 160 characters per
        // part: 200 − 160 = 40.
        message.setText(new String(new char[200]).replace('\0', 'a'));
        assertEquals("chars: 40", Phone.text(compose, R.id.tvOfflineChars));
        assertEquals("Total Msg: 2", Phone.text(compose, R.id.tvOfflineTotalMsg));
        message.setText("Our stall opens at 10 tomorrow");
        assertEquals("Total Msg: 1", Phone.text(compose, R.id.tvOfflineTotalMsg));

        ContactData data = selectNumbers(compose);
        ListView list = data.findViewById(R.id.lvContactData);
        assertEquals(4, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        // The send button's label shows the number of picked contacts on a second line.
        assertEquals("Send \n2", Phone.text(data, R.id.btnContactDataSendMsg));
        data.findViewById(R.id.btnContactDataSendMsg).performClick();
        assertEquals("Your Message:\nOur stall opens at 10 tomorrow\n\nSelected Numbers:\n\n1. 9845012346\n2. 9845012345", Phone.message());
        Phone.press("Send");

        // The shadow keeps only the last send, which goes to the second number in the
        // confirmation. One message per picked number gives the toast's total of 2.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("9845012345", sent.getDestinationAddress());
        assertEquals("Our stall opens at 10 tomorrow", sent.getText());
        assertEquals("Total 2 Messages Sent", ShadowToast.getTextOfLatestToast());
        // The report is JSON whose data array holds one Name and Number entry per number, in send
        // order.
        JSONArray report = new JSONObject(new ExtraFunctions(context).readlicense("files", ".sentReport")).getJSONArray("data");
        assertEquals(2, report.length());
        assertEquals("Meena Shah", report.getJSONObject(0).getString("Name"));
        assertEquals("9845012345", report.getJSONObject(1).getString("Number"));
    }

    @Test
    public void onAnotherVisitAGroupsMembersArePickedAndTheMessageEdited() throws Exception {
        Phone.device();
        Phone.contact(1, "Ravi Kumar", "9845012345");
        Phone.contact(2, "Meena Shah", "9845012346");
        Phone.contact(3, "Anil Joshi", "9822012347");
        Phone.group(6, "System Group: My Contacts", 1, 2, 3);
        Phone.group(9, "Family", 2, 3);
        OfflineSMS compose = openOfflineSms();
        Phone.type(compose, R.id.etOfflineSMSMessage, "Hi");
        // Opening and finishing ContactData once makes the next open a repeat visit, and the group
        // chooser is tested on that visit.
        selectNumbers(compose).finish();

        ContactData data = selectNumbers(compose);
        ListView list = data.findViewById(R.id.lvContactData);
        assertEquals(3, list.getAdapter().getCount());
        data.findViewById(R.id.llGroupButton).performClick();
        Phone.idle();
        ListView groups = Phone.inDialog(ListView.class);
        // The system group is left out of the chooser; only the Get All Contacts entry and Family
        // are offered.
        assertEquals(2, groups.getAdapter().getCount());
        assertEquals("Get All Contacts", groups.getAdapter().getItem(0));
        assertEquals("Family", groups.getAdapter().getItem(1));
        // Picking Family narrows the list from 3 contacts to its 2 members.
        Phone.pick(1);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);

        data.findViewById(R.id.btnContactDataSendMsg).performClick();
        Phone.press("Send");
        // "Hi" is under the five-character minimum, so sending is refused and an edit dialog is
        // shown.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You cannot send the message which length is less than 5 characters."));
        // 321 characters exceed two parts of 160 (320 in total), so Save is refused with the limit
        // message.
        Phone.inDialog(EditText.class).setText(new String(new char[321]).replace('\0', 'b'));
        Phone.press("Save");
        assertEquals("Maximum Messages Send Limit : 2\nand You Entered: 321", ShadowToast.getTextOfLatestToast());
        Phone.inDialog(EditText.class).setText("Family dinner at 8");
        Phone.press("Save");
        assertEquals("Your Message:\nFamily dinner at 8\n\nSelected Numbers:\n\n1. 9845012346", Phone.message());
        // Alter Numbers returns to the list, and picking Get All Contacts restores all 3 rows
        // while keeping the earlier pick.
        Phone.press("Alter Numbers");
        Phone.pick(1);
        assertEquals(3, list.getAdapter().getCount());
        data.findViewById(R.id.btnContactDataSendMsg).performClick();
        Phone.press("Send");
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("9845012346 Family dinner at 8", sent.getDestinationAddress() + " " + sent.getText());
    }
}
