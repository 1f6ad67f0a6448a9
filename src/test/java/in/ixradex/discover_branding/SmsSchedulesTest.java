/*
 * Drives ManageSmsSchedules from the SMS services screen. It covers listing and searching stored
 * schedules, previewing one, updating and deleting pending ones both on the server and locally,
 * and refusing changes to schedules that are completed or due too soon. Schedules are created
 * either directly in the local store with ScheduleTest.local or through the preview screen with
 * ScheduleTest.schedule, and they are read back with ScheduleTest.schedules. The act helper finds
 * a row by its name, so the tests do not depend on the list order.
 */
package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsSchedulesTest {

    /**
     * Opens the screen through its tile on SMSServices, so it gets the intent that screen builds.
     */
    private static ManageSmsSchedules open() {
        SMSServices services = Sms.openFromFirstPage();
        services.findViewById(R.id.llSMSServicesSchedule).performClick();
        return Robolectric.buildActivity(ManageSmsSchedules.class, shadowOf(services).getNextStartedActivity()).setup().get();
    }

    /** Taps the listed schedule of this name and picks one of its actions. */
    private static void act(ManageSmsSchedules manage, String name, int action) throws Exception {
        ListView list = manage.findViewById(R.id.lvManageSmsSchedules);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SmsSchedule) list.getAdapter().getItem(i)).getName().equals(name)) {
                // Position and id are both i. The action is then chosen by its index in the Update
                // Schedule dialog: 0 previews, 1 updates, 2 cancels or deletes. idle() lets any
                // toast or dialog that results appear.
                list.performItemClick(null, i, i);
                Sms.dialog("Update Schedule").getListView().performItemClick(null, action, action);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no listed row has this name.
        throw new AssertionError("no schedule " + name + " listed");
    }

    /**
     * Names of the stored schedules, in the order ScheduleTest.schedules returns them.
     */
    private static List<String> names(Context context) {
        List<String> names = new ArrayList<>();
        for (SmsSchedule schedule : ScheduleTest.schedules(context)) {
            names.add(schedule.getName());
        }
        return names;
    }

    @Test
    public void schedulesAreListedSearchedAndPreviewed() throws Exception {
        Context context = Sms.asha();
        ScheduleTest.local(context, "Festival greetings", ScheduleTest.at(5, 9, 0).getTimeInMillis(), false, "9000000051", "9000000052");
        Thread.sleep(20);
        Calendar reminderDay = ScheduleTest.at(2, 10, 0);
        ScheduleTest.local(context, "Payment reminder", reminderDay.getTimeInMillis(), false, "9000000053");
        ManageSmsSchedules manage = open();
        ListView list = manage.findViewById(R.id.lvManageSmsSchedules);
        assertEquals(2, list.getAdapter().getCount());

        manage.findViewById(R.id.ivCustomActionbarGetContacts).performClick();
        // Item 0 of the search dialog searches by date and shows the From and To boxes.
        Sms.dialog("Search with Schedule Date").getListView().performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, manage.findViewById(R.id.llManageSmsSchedulesSearchBoxDates).getVisibility());
        manage.findViewById(R.id.ivManageSmsSchedulesSearchRecord).performClick();
        // Searching while both date boxes are still empty is refused.
        assertEquals("Invalid Dates!", ShadowToast.getTextOfLatestToast());
        // Both bounds are set to the reminder's day in dd-MM-yyyy, so the one-day range matches
        // only the reminder.
        String day = new SimpleDateFormat("dd-MM-yyyy").format(reminderDay.getTime());
        ((EditText) manage.findViewById(R.id.dpManageSmsSchedulesFrom)).setText(day);
        ((EditText) manage.findViewById(R.id.dpManageSmsSchedulesTo)).setText(day);
        manage.findViewById(R.id.ivManageSmsSchedulesSearchRecord).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Payment reminder", ((SmsSchedule) list.getAdapter().getItem(0)).getName());

        manage.findViewById(R.id.ivCustomActionbarGetContacts).performClick();
        // Item 1 searches by name; the lower-case query still finds the capitalised name.
        Sms.dialog("Search with Schedule Name").getListView().performItemClick(null, 1, 1);
        ((EditText) manage.findViewById(R.id.etManageSmsSchedulesSearchInput)).setText("festival");
        manage.findViewById(R.id.ivManageSmsSchedulesSearchButton).performClick();
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        AlertDialog actions = Sms.dialog("Update Schedule");
        // The action dialog names the tapped schedule, which shows that position 0 of the filtered
        // list maps to the filtered row and not to the first unfiltered one.
        assertTrue("the tap acted on another schedule", Sms.text(actions).contains("Festival greetings"));
        actions.getListView().performItemClick(null, 0, 0);

        Intent previewIntent = shadowOf(manage).getNextStartedActivity();
        SMSPreview preview = Robolectric.buildActivity(SMSPreview.class, previewIntent).setup().get();
        // A schedule preview is read-only: it has its own label, lists both recipients and hides
        // the send icon.
        assertEquals("Schedule Preview", ((TextView) preview.findViewById(R.id.tvLabelActionBar)).getText().toString());
        assertEquals(2, ((ListView) preview.findViewById(R.id.lvSMSPreview)).getAdapter().getCount());
        assertEquals(View.GONE, preview.findViewById(R.id.ivCustomActionbarSelectContacts).getVisibility());
    }

    @Test
    public void aPendingScheduleIsUpdatedOnTheServerAndLocally() throws Exception {
        Context context = Sms.asha();
        // Created through the preview, so the schedule gets an online ID, which the update must
        // keep.
        ScheduleTest.schedule(Sms.preview("Team meeting at 10.", "9000000061|", 0), "Team meeting", ScheduleTest.at(2, 10, 0), null);
        SmsSchedule before = ScheduleTest.schedules(context).get(0);
        ManageSmsSchedules manage = open();
        // Action 1 opens MessageTemplates with the schedule's local id as updateSchedule.
        act(manage, "Team meeting", 1);
        Intent templates = shadowOf(manage).getNextStartedActivity();
        assertEquals(MessageTemplates.class.getName(), templates.getComponent().getClassName());
        assertEquals(before.getId(), templates.getIntExtra("updateSchedule", 0));

        MessageTemplates compose = Robolectric.buildActivity(MessageTemplates.class, templates).setup().get();
        ((EditText) compose.findViewById(R.id.etMessageTemplatesMessage)).setText("Team meeting moved to 12:15.");
        compose.findViewById(R.id.btnMessageTemplatesNext).performClick();
        // Item 1 of Send To must pass the same schedule id on to the next screen.
        Sms.dialog("Send To").getListView().performItemClick(null, 1, 1);
        assertEquals(before.getId(), shadowOf(compose).getNextStartedActivity().getIntExtra("updateSchedule", 0));
        // The contact step is replayed with Sms.preview, now with a second number and the
        // schedule's id.
        SMSPreview preview = Sms.preview(mCons.getMessageToSend(), "9000000061|9000000062", before.getId());
        assertEquals(View.GONE, preview.findViewById(R.id.ivCustomActionbarSelectContacts).getVisibility());
        Calendar moved = ScheduleTest.at(3, 12, 15);
        ScheduleTest.schedule(preview, "Team meeting moved", moved, "Monthly");

        // An update replaces the schedule instead of adding one: there is still one schedule, with
        // the same online ID and a new name, time, repeat type and messages.
        List<SmsSchedule> stored = ScheduleTest.schedules(context);
        assertEquals(1, stored.size());
        SmsSchedule after = stored.get(0);
        assertEquals("Team meeting moved", after.getName());
        assertEquals(moved.getTimeInMillis(), after.getTime());
        assertEquals(before.getOnlineID(), after.getOnlineID());
        assertEquals("Monthly", after.getRepeatType());
        assertEquals(2, after.getSmsList().size());
        assertEquals("Team meeting moved to 12:15.", after.getSmsList().get(1).getMessage());
        // The schedule's alarm is set again for the new time.
        assertEquals(moved.getTimeInMillis(), ScheduleTest.alarmIntent(context, after.getId()).getLongExtra("triggerAtMs", 0));
    }

    @Test
    public void aPendingScheduleIsRemovedOnTheServerAndLocally() throws Exception {
        // Same SMS login as asha(), but with the app user id 41.
        Context context = Sms.user(41, "asha.rao", "Asha@2024", Sms.ASHA_TOKEN);
        // nanoTime suffixes keep the names unique, so schedules left on the server by earlier runs
        // cannot match them.
        String drop = "Drop " + System.nanoTime(), keep = "Keep " + System.nanoTime();
        Calendar keepTime = ScheduleTest.at(4, 18, 45);
        ScheduleTest.schedule(Sms.preview("Sale starts Friday.", "9000000071|", 0), drop, ScheduleTest.at(4, 9, 30), null);
        ScheduleTest.schedule(Sms.preview("Sale ends Sunday.", "9000000072|", 0), keep, keepTime, null);
        ManageSmsSchedules manage = open();
        act(manage, drop, 2);
        // Deleting goes through two dialogs: a confirmation, then the removal notice.
        Sms.click(Sms.dialog("Are you sure to cancel and delete the '" + drop + "' schedule?"), AlertDialog.BUTTON_POSITIVE);
        Sms.click(Sms.dialog("Schedule '" + drop + "' is removed"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(keep), names(context));
        assertEquals(1, ((ListView) manage.findViewById(R.id.lvManageSmsSchedules)).getAdapter().getCount());

        // With the local database dropped, the screen can only list what the server returns, which
        // must be the kept schedule alone.
        context.deleteDatabase("SMS_DATA");
        ManageSmsSchedules downloaded = open();
        ListView shown = downloaded.findViewById(R.id.lvManageSmsSchedules);
        // The adapter is polled until exactly one row shows, because the download finishes later.
        assertNotNull("the server's schedules were not shown", AppState.idleUntil(() -> shown.getAdapter() != null && shown.getAdapter().getCount() == 1));
        assertEquals(List.of(keep), names(context));
        SmsSchedule kept = ScheduleTest.schedules(context).get(0);
        assertEquals(keepTime.getTimeInMillis(), kept.getTime());
        assertEquals("Sale ends Sunday.", kept.getSmsList().get(0).getMessage());
        // A schedule rebuilt from the server can itself be deleted, which leaves none.
        act(downloaded, keep, 2);
        Sms.click(Sms.dialog("Are you sure to cancel and delete the '" + keep + "' schedule?"), AlertDialog.BUTTON_POSITIVE);
        Sms.click(Sms.dialog("Schedule '" + keep + "' is removed"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(), names(context));
    }

    @Test
    public void completedSchedulesAndThoseWithinFifteenMinutesStayAsTheyAre() throws Exception {
        Context context = Sms.asha();
        // Ten minutes ahead falls inside the fifteen-minute window, so the schedule can be neither
        // updated nor cancelled.
        ScheduleTest.local(context, "Soon", System.currentTimeMillis() + 10 * 60 * 1000, false, "9000000081");
        ScheduleTest.local(context, "Done", ScheduleTest.at(-1, 9, 0).getTimeInMillis(), true, "9000000082");
        ManageSmsSchedules manage = open();
        act(manage, "Soon", 1);
        assertEquals("You cannot update this schedule", ShadowToast.getTextOfLatestToast());
        act(manage, "Soon", 2);
        assertEquals("You cannot cancel or delete this schedule", ShadowToast.getTextOfLatestToast());
        // A completed schedule gets the same refusal for both actions.
        act(manage, "Done", 1);
        assertEquals("You cannot update completed schedule", ShadowToast.getTextOfLatestToast());
        act(manage, "Done", 2);
        assertEquals("You cannot update completed schedule", ShadowToast.getTextOfLatestToast());
        // No screen was opened and both schedules remain.
        assertEquals(null, shadowOf(manage).getNextStartedActivity());
        assertEquals(2, ScheduleTest.schedules(context).size());
    }
}
