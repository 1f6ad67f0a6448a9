/*
 * Exercises SMS scheduling end to end. The alarm icon in SMSPreview leads through the name, date,
 * time and repeat dialogs. SmsData then stores the schedule, the server gives it an online id, and
 * an AlarmManager alarm aimed at DSStartUpService carries its id and online id. fire replays that
 * alarm, then the job alarm it sets for TriggerSmsScheduleService, whose run sends the messages
 * and records each result in SENT_SMS. It also marks the schedule completed and, for repeats,
 * stores the next occurrence with its own alarm. Schedules already due get no alarm and are sent
 * when ManageSmsSchedules opens. Names and texts include nanoTime so each run's messages can be
 * told apart.
 */
package in.ixradex.discover_branding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /** A time on the day after tomorrow plus days, at hour:minute. */
    static Calendar at(int days, int hour, int minute) {
        // Starts from the current moment, so at(0, h, m) is today; for example, at(2, 10, 30) is
        // two days from today at 10:30:00.000.
        Calendar when = Calendar.getInstance();
        // Adding to DAY_OF_MONTH rolls over into the next month or year where needed.
        when.add(Calendar.DAY_OF_MONTH, days);
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed because the pickers set only the date, hour and
        // minute, and stored times and alarm triggers are compared with getTimeInMillis exactly.
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        return when;
    }

    /** Schedules the previewed list with the alarm icon, as a user picks name, date, time and repeat. */
    static void schedule(SMSPreview preview, String name, Calendar when, String repeat) throws Exception {
        RadioButton promotional = preview.findViewById(R.id.rbSMSPreviewPromotional);
        // The promotional label gets its "Promotional: " prefix only after loading, so it is
        // awaited before the route is chosen.
        assertNotNull(AppState.idleUntil(() -> promotional.getText().toString().startsWith("Promotional: ")));
        // The chosen route becomes the route of every message in the schedule.
        promotional.setChecked(true);
        preview.findViewById(R.id.ivCustomActionbarGetContacts).performClick();
        AlertDialog naming = Sms.dialog("Schedule Name");
        Sms.fields(naming).get(0).setText(name);
        naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as DatePickerDialog expects, so values pass straight
        // through.
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idles so the time dialog, which opens after the date is accepted, exists before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog type = Sms.dialog("Please select the schedule type");
        // A null repeat means a one-time schedule; otherwise repeat must match a spinner entry
        // such as Weekly or Monthly.
        Sms.withText(type, repeat == null ? "One Time" : "Repeated").performClick();
        if (repeat != null) {
            Spinner spinner = Sms.views(type.getWindow().getDecorView(), Spinner.class).get(0);
            // Selects the entry whose text equals repeat; if none matches, the spinner keeps its
            // current selection.
            for (int i = 0; i < spinner.getCount(); i++) {
                if (spinner.getItemAtPosition(i).equals(repeat)) {
                    spinner.setSelection(i);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        Sms.withText(type, "Set Schedule").performClick();
        // Confirms the save and then dismisses the message naming the saved schedule.
        Sms.click(Sms.dialog("Please confirm to save the schedule"), AlertDialog.BUTTON_POSITIVE);
        Sms.click(Sms.dialog("Schedule '" + name + "' is saved"), AlertDialog.BUTTON_POSITIVE);
    }

    static List<SmsSchedule> schedules(Context context) {
        // Ordering by ID puts the first schedule made at index 0 and a repeat's next occurrence
        // after it.
        return new SmsData(context).getSchedule("SELECT * FROM SCHEDULES ORDER BY ID", null);
    }

    /** The broadcast the alarm set for this schedule will send, with its time as "triggerAtMs"; null without one. */
    static Intent alarmIntent(Context context, long scheduleID) {
        // Scans every scheduled alarm for a broadcast with the schedule action and this id, and
        // copies the trigger time into a new Intent so callers get both from one value.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (DSStartUpService.ACTION_SMS_SCHEDULE.equals(intent.getAction()) && intent.getLongExtra("scheduleID", 0) == scheduleID) {
                return new Intent(intent).putExtra("triggerAtMs", alarm.getTriggerAtMs());
            }
        }
        // No match gives null, which is the result for a schedule whose time has already passed.
        return null;
    }

    /** Fires the schedule's alarm in a fresh process; the job it dispatches starts with the job alarm's intent. */
    static TriggerSmsScheduleService fire(Context context, long scheduleID) {
        // Clears the cached dispatcher so that handling the alarm builds a new one, as in a new
        // process.
        mCons.setFirebaseJobDispatcher(null);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getLongExtra("scheduleID", 0) == scheduleID) {
                // Fires every alarm that carries this schedule id, which delivers the
                // DSStartUpService broadcast.
                shadowOf(manager).fireAlarm(alarm);
            }
        }
        // Idling lets the broadcast run and set the job's own alarm.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            Intent job = shadowOf(alarm.operation).getSavedIntent();
            // The job alarm is the one with an explicit TriggerSmsScheduleService component, which
            // sets it apart from the schedule alarms aimed at DSStartUpService.
            if (job.getComponent() != null && job.getComponent().getClassName().equals(TriggerSmsScheduleService.class.getName())) {
                shadowOf(manager).fireAlarm(alarm);
                // Builds the service with the job's intent, starts it once, and stops at the first
                // matching alarm.
                return Robolectric.buildService(TriggerSmsScheduleService.class, job).create().startCommand(0, 1).get();
            }
        }
        throw new AssertionError("the alarm dispatched no job");
    }

    @Test
    public void previewSchedulesTheListOnTheServerAndSetsAnAlarmForEach() throws Exception {
        Context context = Sms.asha();
        // Two days out at 10:30 and three days out at 11:00, both in the future, so each gets an
        // alarm.
        Calendar first = at(2, 10, 30), second = at(3, 11, 0);
        SMSPreview preview = Sms.preview("Studio open day, all welcome.", "9000000011|9000000012", 0);
        schedule(preview, "Open day " + System.nanoTime(), first, null);
        // After saving, the preview opens SMSServices, finishes, and clears the list it was
        // previewing.
        Intent next = shadowOf(preview).getNextStartedActivity();
        assertEquals(SMSServices.class.getName(), next.getComponent().getClassName());
        assertTrue(preview.isFinishing());
        assertEquals(null, mCons.getSMSListToPreview());
        schedule(Sms.preview("Studio closed on Monday.", "9000000013|", 0), "Closed " + System.nanoTime(), second, null);

        List<SmsSchedule> stored = schedules(context);
        assertEquals(2, stored.size());
        assertEquals(first.getTimeInMillis(), stored.get(0).getTime());
        assertEquals(2, stored.get(0).getSmsList().size());
        // The second message's route is checked as well, so every message takes the chosen route,
        // not just the first.
        assertEquals("promotional", stored.get(0).getSmsList().get(1).getRoute());
        assertFalse(stored.get(0).isRepeat());
        for (SmsSchedule schedule : stored) {
            // An online id above 0 shows that the server accepted the schedule.
            assertTrue(schedule.getOnlineID() > 0);
            Intent alarm = alarmIntent(context, schedule.getId());
            assertNotNull("no alarm for schedule " + schedule.getId(), alarm);
            assertEquals(schedule.getOnlineID(), alarm.getIntExtra("onlineID", 0));
            // The alarm fires at exactly the stored time.
            assertEquals(schedule.getTime(), alarm.getLongExtra("triggerAtMs", 0));
            assertEquals(DSStartUpService.class.getName(), alarm.getComponent().getClassName());
        }
    }

    @Test
    public void theAlarmSendsTheScheduleStoresEachResultAndSetsNextWeek() throws Exception {
        Context context = Sms.asha();
        String text = "Weekly class reminder " + System.nanoTime();
        // Tomorrow at 9:00, repeating weekly.
        Calendar when = at(1, 9, 0);
        schedule(Sms.preview(text, "9000000021|9000000022", 0), "Class", when, "Weekly");
        SmsSchedule weekly = schedules(context).get(0);
        assertEquals("Weekly", weekly.getRepeatType());

        // Clears the cached user before firing, so the job cannot rely on a signed-in user held in
        // memory.
        mCons.setUser(null);
        TriggerSmsScheduleService job = fire(context, weekly.getId());
        // Two schedules, with the second holding an online id, means the job has stored and
        // uploaded the next occurrence.
        assertNotNull("the schedule was not sent", AppState.idleUntil(() -> schedules(context).size() == 2 && schedules(context).get(1).getOnlineID() > 0));

        List<SmsSchedule> stored = schedules(context);
        assertTrue(stored.get(0).isCompleted());
        // The fired schedule keeps its online id and is marked completed.
        assertEquals(weekly.getOnlineID(), stored.get(0).getOnlineID());
        ArrayList<SMSList> sent = new SmsData(context).getSentSMS("SELECT * FROM SENT_SMS ORDER BY ID", null);
        assertEquals(2, sent.size());
        assertEquals("9000000022", sent.get(1).getSendTo());
        assertEquals("success", sent.get(1).getStatus());
        assertTrue(sent.get(1).isSent());
        // The latest message in the stub server's inbox for the first number must be this run's
        // unique text.
        JSONArray inbox = Sms.inbox("9000000021");
        assertEquals(text, inbox.getJSONObject(inbox.length() - 1).getString("message"));

        SmsSchedule nextWeek = stored.get(1);
        // Weekly adds 7 days, so tomorrow at 9:00 becomes eight days from today at 9:00.
        when.add(Calendar.DAY_OF_MONTH, 7);
        assertEquals(when.getTimeInMillis(), nextWeek.getTime());
        assertFalse(nextWeek.isCompleted());
        // The next occurrence is a new server record, not an update of the old one.
        assertTrue(nextWeek.getOnlineID() != weekly.getOnlineID());
        Intent alarm = alarmIntent(context, nextWeek.getId());
        assertNotNull("no alarm for the next week", alarm);
        assertEquals(nextWeek.getOnlineID(), alarm.getIntExtra("onlineID", 0));
        assertEquals(when.getTimeInMillis(), alarm.getLongExtra("triggerAtMs", 0));
        // The job stops itself once the send and the rescheduling are done.
        assertTrue(shadowOf(job).isStoppedBySelf());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("DS SMS SCHEDULE TRIGGERED", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aGatewayRefusalAtTheTriggerIsKeptAndNextMonthGetsItsOwnAlarm() throws Exception {
        // A second user whose transactional balance is 0, so a transactional schedule is refused
        // by the gateway.
        Context context = Sms.user(13, "ravi.k", "Ravi@2024", Sms.RAVI_TOKEN);
        Calendar when = at(1, 8, 0);
        // Built directly through SmsData instead of the dialogs, then switched to a monthly repeat
        // on the transactional route and saved.
        SmsSchedule parcel = local(context, "Parcel", when.getTimeInMillis(), false, "9000000031");
        parcel.getSmsList().get(0).setRoute("transactional");
        parcel.setRepeat(true);
        parcel.setRepeatType("Monthly");
        new SmsData(context).updateSchedule(parcel);
        // Uploads with the service's own task, but the overridden onPostExecute decrypts the
        // reply, stores its inserted_id as the online id and sets the alarm directly.
        new TriggerSmsScheduleService.setSmsSchedule(context, parcel, Sms.stored(context)) {
            @Override
            protected void onPostExecute(String s) {
                try {
                    parcel.setOnlineID(new org.json.JSONObject(MFunctions.decrypt(s)).getInt("inserted_id"));
                } catch (Exception e) {
                    // A reply that does not decrypt or parse fails the test.
                    throw new AssertionError(e);
                }
                new SmsData(context).updateSchedule(parcel);
                TriggerSmsScheduleService.setAlarm(context, parcel.getTime(), parcel.getId(), parcel.getOnlineID());
            }
        }.start();
        // Waits until the upload has finished and its alarm exists.
        assertNotNull(AppState.idleUntil(() -> alarmIntent(context, parcel.getId())));

        fire(context, parcel.getId());
        assertNotNull(AppState.idleUntil(() -> schedules(context).get(0).isCompleted()));
        SMSList refused = new SmsData(context).getSentSMS("SELECT * FROM SENT_SMS", null).get(0);
        // The refusal text is stored as the status; the pattern allows any promotional count but
        // requires a transactional count of 0.
        assertTrue(refused.getStatus(), refused.getStatus().matches("Insufficient transactional credits and balance is \\(Promotional: \\d+ \\| Transactional: 0"));
        // A refused message is stored with an SMS count of 0 and is not marked sent.
        assertEquals(0, refused.getSmsCount());
        assertFalse(refused.isSent());
        // Even after the refusal, the next occurrence is stored and uploaded.
        assertNotNull(AppState.idleUntil(() -> schedules(context).size() == 2 && schedules(context).get(1).getOnlineID() > 0));
        // Monthly adds one calendar month to the trigger time, and Calendar clamps the day when
        // the next month is shorter.
        when.add(Calendar.MONTH, 1);
        Intent alarm = alarmIntent(context, schedules(context).get(1).getId());
        assertNotNull("the next month has no alarm of its own", alarm);
        assertEquals(when.getTimeInMillis(), alarm.getLongExtra("triggerAtMs", 0));
    }

    @Test
    public void theRefreshStoresTheResultsOfSchedulesAlreadyDue() throws Exception {
        Context context = Sms.asha();
        Calendar now = Calendar.getInstance();
        // Today at the current hour and minute with seconds zeroed, so the time is at or just
        // before now and already due.
        Calendar due = at(0, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        schedule(Sms.preview("Due today " + System.nanoTime(), "9000000041|9000000042", 0), "Due " + System.nanoTime(), due, null);
        // A due schedule gets no alarm and stays incomplete until something else sends it.
        assertEquals("a schedule in the past got an alarm", null, alarmIntent(context, schedules(context).get(0).getId()));
        assertFalse(schedules(context).get(0).isCompleted());

        SMSServices services = Sms.openFromFirstPage();
        services.findViewById(R.id.llSMSServicesSchedule).performClick();
        // Opening ManageSmsSchedules from the SMS services page is what sends the due schedule
        // here.
        ManageSmsSchedules manage = Robolectric.buildActivity(ManageSmsSchedules.class, shadowOf(services).getNextStartedActivity()).setup().get();
        assertNotNull(AppState.idleUntil(() -> schedules(context).get(0).isCompleted()));

        ArrayList<SMSList> sent = new SmsData(context).getSentSMS("SELECT * FROM SENT_SMS ORDER BY ID", null);
        assertEquals(2, sent.size());
        assertEquals("9000000041", sent.get(0).getSendTo());
        assertEquals("success", sent.get(0).getStatus());
        // The send time is stored as the schedule's time in milliseconds, written as a decimal
        // string.
        assertEquals(String.valueOf(due.getTimeInMillis()), sent.get(0).getSendTime());
        // The adapter is filled later and must show the schedule's updated completed state.
        assertNotNull(AppState.idleUntil(() -> manage.adapter != null && manage.adapter.getItem(0).isCompleted()));
    }

    /** A schedule as SmsData keeps it, with one message to each number. */
    static SmsSchedule local(Context context, String name, long time, boolean completed, String... numbers) {
        // Makes one promotional message per number, each counting one SMS, with text built from
        // the name.
        ArrayList<SMSList> list = new ArrayList<>();
        for (String number : numbers) {
            SMSList sms = new SMSList();
            sms.setSendTo(number);
            sms.setMessage(name + " message");
            sms.setRoute("promotional");
            sms.setSmsCount(1);
            list.add(sms);
        }
        SmsSchedule schedule = new SmsSchedule();
        schedule.setName(name);
        schedule.setSmsList(list);
        schedule.setTime(time);
        schedule.setCreatedAt(System.currentTimeMillis());
        schedule.setUpdatedAt(System.currentTimeMillis());
        schedule.setCompleted(completed);
        // insertSchedule returns the new row id as a long; casting it to int for setId lets later
        // updates and alarms use the stored id.
        schedule.setId((int) new SmsData(context).insertSchedule(schedule));
        return schedule;
    }
}
