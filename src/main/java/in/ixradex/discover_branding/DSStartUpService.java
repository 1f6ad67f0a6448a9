/*
 * Ignores broadcasts with another action or without a positive scheduleID. For the rest it builds
 * a one-off job that carries scheduleID and onlineID. The dispatcher is kept in mCons and created
 * only when none is stored there.
 */
package in.ixradex.discover_branding;
// Receiver of the SMS schedule alarm: hands the schedule to TriggerSmsScheduleService through the job dispatcher.

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;

public class DSStartUpService extends BroadcastReceiver {

    private static final String TAG = "DS_STARTUP_SERVICE";
    static final String ACTION_SMS_SCHEDULE = "in.ixradex.discover_branding.DS_SMS_SCHEDULE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_SMS_SCHEDULE.equals(intent.getAction())) {
            return;
        }
        // A missing extra reads as 0, which the check below treats as no schedule; a missing
        // onlineID is passed on as 0.
        long scheduleID = intent.getLongExtra("scheduleID", 0);
        int onlineID = intent.getIntExtra("onlineID", 0);
        Log.w(TAG, "onReceive: SID: " + scheduleID + " | OID: " + onlineID);
        if (scheduleID <= 0) {
            return;
        }

        try {
            FirebaseJobDispatcher dispatcher = mCons.getFirebaseJobDispatcher();
            if (dispatcher == null) {
                dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context.getApplicationContext()));
                mCons.setFirebaseJobDispatcher(dispatcher);
            }

            Bundle bundle = new Bundle();
            bundle.putLong("scheduleID", scheduleID);
            bundle.putInt("onlineID", onlineID);

            // The tag includes the schedule id and replaceCurrent is true, so a second alarm for
            // the same schedule replaces its pending job instead of adding one. The job starts as
            // soon as any network is available.
            Job job = dispatcher.newJobBuilder()
                    .setService(TriggerSmsScheduleService.class)
                    .setTag("SEND_SMS_COMMAND_" + scheduleID)
                    .setExtras(bundle)
                    .setRecurring(false)
                    .setReplaceCurrent(true)
                    .setConstraints(Constraint.ON_ANY_NETWORK)
                    .setTrigger(Trigger.NOW)
                    .build();
            // mustSchedule throws when scheduling fails, and the catch only logs the error, so
            // that alarm's job is lost.
            dispatcher.mustSchedule(job);
        } catch (Exception e) {
            Log.w(TAG, "onReceive: " + e);
        }
    }
}
