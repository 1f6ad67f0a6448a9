// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which no registry serves here: a Service that runs the job its alarm started and schedules a recurring job again when it finishes.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters params);

    public abstract boolean onStopJob(JobParameters params);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        JobParameters params = new JobParameters(GooglePlayDriver.jobFromIntent(getClass(), intent), startId);
        if (!onStartJob(params)) {
            jobFinished(params, false);
        }
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters params, boolean needsReschedule) {
        Job job = params.getJob();
        if (job.isRecurring() || needsReschedule) {
            new GooglePlayDriver(this).schedule(job, false);
        }
        stopSelf(params.getStartId());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
