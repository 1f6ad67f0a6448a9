// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which no registry serves here: what a JobService is told about the job it runs.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class JobParameters {
    private final Job job;
    private final int startId;

    JobParameters(Job job, int startId) {
        this.job = job;
        this.startId = startId;
    }

    public String getTag() {
        return job.getTag();
    }

    public Bundle getExtras() {
        return job.getExtras();
    }

    Job getJob() {
        return job;
    }

    int getStartId() {
        return startId;
    }
}
