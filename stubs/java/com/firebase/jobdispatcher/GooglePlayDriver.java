// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which no registry serves here: schedules a job as an alarm that starts its JobService at the trigger window's start.
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class GooglePlayDriver {
    private static final String PREFS = "com.firebase.jobdispatcher";
    private static final String SCHEME = "jobdispatcher";
    private static final String EXTRA_RECURRING = "recurring";
    private static final String EXTRA_WINDOW_START = "windowStart";
    private static final String EXTRA_WINDOW_END = "windowEnd";
    private static final String EXTRA_EXTRAS = "extras";

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    void schedule(Job job, boolean keepExisting) {
        String tag = job.getTag();
        Intent intent = jobIntent(job.getService().getName(), tag);
        if (keepExisting && PendingIntent.getService(context, tag.hashCode(), intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) {
            return;
        }
        intent.putExtra(EXTRA_RECURRING, job.isRecurring());
        intent.putExtra(EXTRA_WINDOW_START, job.getTrigger().getWindowStart());
        intent.putExtra(EXTRA_WINDOW_END, job.getTrigger().getWindowEnd());
        intent.putExtra(EXTRA_EXTRAS, job.getExtras());
        PendingIntent pendingIntent = PendingIntent.getService(context, tag.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        preferences().edit().putString(tag, job.getService().getName()).apply();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Only the window start is used, for one alarm; the library hands the job to Google Play
        // services, which may run it anywhere in the window and repeats recurring jobs.
        alarmManager.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + job.getTrigger().getWindowStart() * 1000L, pendingIntent);
    }

    /**
     * Unlike the library's driver, whose cancel returns a result code, this one returns nothing.
     */
    void cancel(String tag) {
        String service = preferences().getString(tag, null);
        if (service == null) {
            return;
        }
        PendingIntent pendingIntent = PendingIntent.getService(context, tag.hashCode(), jobIntent(service, tag),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
        preferences().edit().remove(tag).apply();
    }

    static Job jobFromIntent(Class<? extends JobService> service, Intent intent) {
        return new Job.Builder()
                .setService(service)
                .setTag(intent.getData().getSchemeSpecificPart())
                .setRecurring(intent.getBooleanExtra(EXTRA_RECURRING, false))
                .setTrigger(Trigger.executionWindow(intent.getIntExtra(EXTRA_WINDOW_START, 0),
                        intent.getIntExtra(EXTRA_WINDOW_END, 0)))
                .setExtras(intent.getBundleExtra(EXTRA_EXTRAS))
                .build();
    }

    private Intent jobIntent(String service, String tag) {
        return new Intent()
                .setClassName(context, service)
                .setData(Uri.fromParts(SCHEME, tag, null));
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
