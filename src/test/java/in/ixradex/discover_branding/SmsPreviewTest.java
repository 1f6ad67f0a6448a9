/*
 * Tests the SMS preview screen end to end. A message list is prepared through Sms.preview, a route
 * is chosen and sending is confirmed. The test then builds and runs the SMSSender service from the
 * recorded intent and reads the results from the SENT_SMS table, the shared mCons preview list,
 * the progress notification and the gateway itself. One test repeats the send with no connection,
 * and one checks the refusals the preview makes before anything is sent.
 */
package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SmsPreviewTest {

    @Test
    public void sendNowPostsEachMessageThroughTheGatewayAndKeepsItsResult() throws Exception {
        Context context = Sms.asha();
        // The balance is read from the gateway before sending so the drop can be checked
        // afterwards, e.g. 500 before means 498 after two messages.
        int promotional = Sms.balance("asha.rao", "Asha@2024", Sms.ASHA_TOKEN).getInt("promotional");
        // nanoTime makes the text unique, so the last inbox entry can only match this run's
        // message.
        String text = "दिवाली offer " + System.nanoTime() + ": 20% off at Asha Studio.";
        SMSPreview preview = Sms.preview(text, "9000000001|9000000002", 0);
        RadioButton promotionalRoute = preview.findViewById(R.id.rbSMSPreviewPromotional);
        // The radio label carries the live balance only once the screen's balance check has
        // answered, so it is polled for.
        assertNotNull(AppState.idleUntil(() -> promotionalRoute.getText().toString().equals("Promotional: " + promotional)));
        promotionalRoute.setChecked(true);
        // Checking the radio button changes the route stored on the shared list's entries, seen
        // here on the second entry.
        assertEquals("promotional", mCons.getSMSListToPreview().get(1).getRoute());

        // On this screen, the action-bar icon with this id is the send button; it asks for
        // confirmation of the two messages.
        preview.findViewById(R.id.ivCustomActionbarSelectContacts).performClick();
        Sms.click(Sms.dialog("Please confirm to send 2 SMS"), AlertDialog.BUTTON_POSITIVE);
        // Robolectric records startService instead of running it, so the service is built from
        // that intent and started here by hand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SMSSender.class.getName(), started.getComponent().getClassName());
        SMSSender sender = Robolectric.buildService(SMSSender.class, started).create().startCommand(0, 1).get();
        // The sender must stop itself once the messages are handled; if it never does, the
        // assertion fails with this message.
        assertNotNull("the sender did not stop", AppState.idleUntil(() -> shadowOf(sender).isStoppedBySelf()));

        ArrayList<SMSList> sent = new SmsData(context).getSentSMS("SELECT * FROM SENT_SMS ORDER BY ID", null);
        assertEquals(2, sent.size());
        // Rows come back in ID order, so index 1 is the second number.
        assertEquals("9000000002", sent.get(1).getSendTo());
        assertEquals("success", sent.get(1).getStatus());
        assertTrue(sent.get(1).isSent());
        assertEquals(1, sent.get(1).getSmsCount());
        assertEquals("success", mCons.getSMSListToPreview().get(0).getStatus());
        // mCons.isSMSSending() being false again shows that the send is over.
        assertFalse(mCons.isSMSSending());
        JSONArray inbox = Sms.inbox("9000000001");
        JSONObject received = inbox.getJSONObject(inbox.length() - 1);
        assertEquals(text, received.getString("message"));
        assertEquals("ASHARA", received.getString("from"));
        assertEquals(promotional - 2, Sms.balance("asha.rao", "Asha@2024", Sms.ASHA_TOKEN).getInt("promotional"));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 carries the progress, and after the last message its text counts zero
        // remaining.
        Notification progress = shadowOf(notifications).getNotification(1);
        assertEquals("0 SMS remaining.", progress.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void withNoConnectionEachMessageIsKeptAsNotSentAndCounted() throws Exception {
        Context context = Sms.asha();
        SMSPreview preview = Sms.preview("Your order is ready.", "9000000001|9000000002", 0);
        RadioButton promotionalRoute = preview.findViewById(R.id.rbSMSPreviewPromotional);
        assertNotNull(AppState.idleUntil(() -> promotionalRoute.getText().toString().startsWith("Promotional: ")));
        promotionalRoute.setChecked(true);
        preview.findViewById(R.id.ivCustomActionbarSelectContacts).performClick();
        Sms.click(Sms.dialog("Please confirm to send 2 SMS"), AlertDialog.BUTTON_POSITIVE);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The whole service run happens inside AppState.offline, the no-connection case; each
        // message must then be stored as not sent, with a status starting "Not sent: ".
        assertNotNull("the sender did not stop", AppState.offline(() -> {
            SMSSender sender = Robolectric.buildService(SMSSender.class, started).create().startCommand(0, 1).get();
            return AppState.idleUntil(() -> shadowOf(sender).isStoppedBySelf());
        }));

        ArrayList<SMSList> sent = new SmsData(context).getSentSMS("SELECT * FROM SENT_SMS ORDER BY ID", null);
        assertEquals(2, sent.size());
        assertFalse(sent.get(1).isSent());
        assertTrue(sent.get(1).getStatus(), sent.get(1).getStatus().startsWith("Not sent: "));
        // The shared preview list takes the same status as the stored row.
        assertEquals(sent.get(0).getStatus(), mCons.getSMSListToPreview().get(0).getStatus());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("0 SMS remaining.", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void previewRefusesLeftPlaceholdersNoRouteAndTooFewCredits() throws Exception {
        Sms.user(13, "ravi.k", "Ravi@2024", Sms.RAVI_TOKEN);
        // A {#name#} placeholder left unreplaced blocks sending, and the toast names it.
        SMSPreview preview = Sms.preview("Hi {#name#}, your order is ready.", "9000000003|9000000004", 0);
        preview.findViewById(R.id.ivCustomActionbarSelectContacts).performClick();
        assertEquals("Invalid Message text found!\n{#name#}", ShadowToast.getTextOfLatestToast());

        preview = Sms.preview("Your order is ready.", "9000000003|9000000004", 0);
        RadioButton promotionalRoute = preview.findViewById(R.id.rbSMSPreviewPromotional);
        assertNotNull(AppState.idleUntil(() -> promotionalRoute.getText().toString().startsWith("Promotional: ")));
        preview.findViewById(R.id.ivCustomActionbarSelectContacts).performClick();
        // With no route chosen, the send is refused with a prompt to pick one.
        assertEquals("Please Select The Message Type is Promotional or Transactional?", ShadowToast.getTextOfLatestToast());
        promotionalRoute.setChecked(true);
        preview.findViewById(R.id.ivCustomActionbarSelectContacts).performClick();
        // Two promotional messages are more than this account's promotional balance, so the
        // low-balance dialog appears and no sender service is started.
        Sms.dialog("You are try to send 2 promotional SMS(s) and your promotional balance is "
                + Sms.balance("ravi.k", "Ravi@2024", Sms.RAVI_TOKEN).getInt("promotional"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // With the shared list emptied, SMSPreview opened without extras shows its own error
        // dialog instead of a list.
        mCons.setSMSListToPreview(new ArrayList<>());
        Robolectric.buildActivity(SMSPreview.class).setup();
        Sms.dialog("Preview list is not available!");
    }
}
