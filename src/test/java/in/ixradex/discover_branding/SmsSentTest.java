/*
 * Checks the sent-SMS history screen and the upgrade path of the SmsData store. The sent helper
 * builds one SMS row with a given number, status, sent flag and credit count, and the tests insert
 * such rows directly before opening the history screen or reopening the database at an older
 * version.
 */
package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class SmsSentTest {

    private static SMSList sent(String number, String status, boolean isSent, int credits) {
        SMSList sms = new SMSList();
        sms.setSendTo(number);
        sms.setMessage("Thanks for visiting Asha Studio.");
        sms.setRoute("promotional");
        sms.setStatus(status);
        sms.setSent(isSent);
        sms.setSmsCount(credits);
        // Send time and update time are both the current time in milliseconds, stored as a string.
        sms.setSendTime(String.valueOf(System.currentTimeMillis()));
        sms.setUpdateTime(sms.getSendTime());
        return sms;
    }

    @Test
    public void historyShowsEachSentMessageWithItsStatus() throws Exception {
        Context context = Sms.asha();
        new SmsData(context).insertSentSMS(sent("9000000091", "success", true, 1));
        // A refused message: the gateway's status text, not sent, and no credits used.
        new SmsData(context).insertSentSMS(sent("9000000092", "Insufficient promotional credits and balance is (Promotional: 0 | Transactional: 4", false, 0));
        SMSServices services = Sms.openFromFirstPage();
        services.findViewById(R.id.llSMSServicesHistory).performClick();
        SentSMS history = Robolectric.buildActivity(SentSMS.class, shadowOf(services).getNextStartedActivity()).setup().get();

        ListView list = history.findViewById(R.id.lvSentSMS);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the refused message, which was inserted second, so the list shows the newest
        // first; its status is shown with an "Error: " prefix.
        TextView status = list.getAdapter().getView(0, null, list).findViewById(R.id.tvCustomSmsListItemStatus);
        assertTrue(status.getText().toString().startsWith("Error: Insufficient promotional credits"));
        list.performItemClick(null, 1, 1);
        assertTrue(Sms.text(Sms.dialog("9000000091")).contains("Status: Sent\nCredit(s): 1"));
        list.performItemClick(null, 0, 0);
        AlertDialog refused = Sms.dialog("9000000092");
        assertTrue(Sms.text(refused).contains("Status: Insufficient promotional credits"));
        // The negative button deletes the message from both the list and the table.
        Sms.click(refused, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Message Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, new SmsData(context).getSentSMS("SELECT * FROM SENT_SMS", null).size());
    }

    @Test
    public void upgradingKeepsTheMessagesAndSchedulesInTheirTables() throws Exception {
        Context context = Sms.asha();
        new SmsData(context).insertSentSMS(sent("9000000093", "success", true, 1));
        ScheduleTest.local(context, "Old schedule", 1700000000000L, true, "9000000093");
        SQLiteDatabase old = new SmsData(context).getWritableDatabase();
        // The next SmsData open finds version 5 and runs its upgrade, which must keep both tables'
        // rows.
        old.setVersion(5);
        old.close();

        SmsData upgraded = new SmsData(context);
        assertEquals("9000000093", upgraded.getSentSMS("SELECT * FROM SENT_SMS", null).get(0).getSendTo());
        assertEquals("Old schedule", upgraded.getSchedule("SELECT * FROM SCHEDULES", null).get(0).getName());
        // Tables whose names end in _6 would be copies left behind by the upgrade. The backslash
        // escapes the underscore, which LIKE otherwise treats as any single character.
        Cursor tables = upgraded.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE name LIKE '%\\_6' ESCAPE '\\'", null);
        assertEquals("tables left over from the upgrade", 0, tables.getCount());
        tables.close();
        // An insert result of 2 shows that the copied row kept id 1 and that new ids continue
        // after it.
        assertEquals(2, upgraded.insertSentSMS(sent("9000000094", "success", true, 1)));
    }
}
