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

import java.io.File;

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
        sms.setSendTime(String.valueOf(System.currentTimeMillis()));
        sms.setUpdateTime(sms.getSendTime());
        return sms;
    }

    @Test
    public void historyShowsEachSentMessageWithItsStatus() throws Exception {
        Context context = Sms.asha();
        new SmsData(context).insertSentSMS(sent("9000000091", "success", true, 1));
        new SmsData(context).insertSentSMS(sent("9000000092", "Insufficient promotional credits and balance is (Promotional: 0 | Transactional: 4", false, 0));
        SMSServices services = Sms.openFromFirstPage();
        services.findViewById(R.id.llSMSServicesHistory).performClick();
        SentSMS history = Robolectric.buildActivity(SentSMS.class, shadowOf(services).getNextStartedActivity()).setup().get();

        ListView list = history.findViewById(R.id.lvSentSMS);
        assertEquals(2, list.getAdapter().getCount());
        TextView status = list.getAdapter().getView(0, null, list).findViewById(R.id.tvCustomSmsListItemStatus);
        assertTrue(status.getText().toString().startsWith("Error: Insufficient promotional credits"));
        list.performItemClick(null, 1, 1);
        assertTrue(Sms.text(Sms.dialog("9000000091")).contains("Status: Sent\nCredit(s): 1"));
        list.performItemClick(null, 0, 0);
        AlertDialog refused = Sms.dialog("9000000092");
        assertTrue(Sms.text(refused).contains("Status: Insufficient promotional credits"));
        Sms.click(refused, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Message Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, new SmsData(context).getSentSMS("SELECT * FROM SENT_SMS", null).size());
    }

    @Test
    public void upgradingKeepsTheMessagesAndSchedulesInTheirTables() throws Exception {
        Context context = Sms.asha();
        File file = context.getDatabasePath(SmsData.DB_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE SENT_SMS (ID INTEGER PRIMARY KEY AUTOINCREMENT, SEND_TO TEXT, SEND_TO_NAME TEXT, CONTACT_ID INTEGER, MESSAGE TEXT, SMS_COUNT INTEGER, STATUS TEXT, SENT_TIME TEXT, UPDATE_TIME TEXT, IS_SENT INTEGER, IS_DELIVERED INTEGER, DELIVERED_TIME TEXT)");
        old.execSQL("CREATE TABLE DRAFTS (ID INTEGER PRIMARY KEY AUTOINCREMENT, NUMBERS TEXT, MESSAGE TEXT, CREATED_AT INTEGER, UPDATED_AT INTEGER)");
        old.execSQL("CREATE TABLE SCHEDULES (ID INTEGER PRIMARY KEY AUTOINCREMENT, SCHEDULE_ID INTEGER, SCHEDULE_NAME TEXT, SCHEDULE_DATA TEXT, SCHEDULE_TIME TEXT, CREATED_AT TEXT, UPDATED_AT TEXT, SCHEDULE_COMPLETED INTEGER)");
        old.execSQL("INSERT INTO SENT_SMS (SEND_TO, MESSAGE, SMS_COUNT, STATUS, SENT_TIME, UPDATE_TIME, IS_SENT, IS_DELIVERED) VALUES ('9000000093', 'Old message', 1, 'success', '1700000000000', '1700000000000', 1, 0)");
        old.execSQL("INSERT INTO SCHEDULES (SCHEDULE_ID, SCHEDULE_NAME, SCHEDULE_TIME, CREATED_AT, UPDATED_AT, SCHEDULE_COMPLETED) VALUES (7, 'Old schedule', '1700000000000', '1700000000000', '1700000000000', 1)");
        old.setVersion(5);
        old.close();

        SmsData upgraded = new SmsData(context);
        assertEquals("Old message", upgraded.getSentSMS("SELECT * FROM SENT_SMS", null).get(0).getMessage());
        SmsSchedule schedule = upgraded.getSchedule("SELECT * FROM SCHEDULES", null).get(0);
        assertEquals("Old schedule", schedule.getName());
        assertFalse(schedule.isRepeat());
        Cursor tables = upgraded.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name IN ('SENT_SMS_6', 'DRAFTS_6')", null);
        assertEquals("tables left over from the upgrade", 0, tables.getCount());
        tables.close();
        assertEquals(2, upgraded.insertSentSMS(sent("9000000094", "success", true, 1)));
    }
}
