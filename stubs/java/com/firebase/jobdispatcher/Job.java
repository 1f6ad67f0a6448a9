// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which no registry serves here: a job description and its builder.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class Job {
    private final String tag;
    private final Class<? extends JobService> service;
    private final boolean recurring;
    private final boolean replaceCurrent;
    private final Trigger trigger;
    private final Bundle extras;

    private Job(Builder builder) {
        tag = builder.tag;
        service = builder.service;
        recurring = builder.recurring;
        replaceCurrent = builder.replaceCurrent;
        trigger = builder.trigger;
        extras = builder.extras;
    }

    String getTag() {
        return tag;
    }

    Class<? extends JobService> getService() {
        return service;
    }

    boolean isRecurring() {
        return recurring;
    }

    boolean isReplaceCurrent() {
        return replaceCurrent;
    }

    Trigger getTrigger() {
        return trigger;
    }

    Bundle getExtras() {
        return extras;
    }

    public static class Builder {
        private String tag;
        private Class<? extends JobService> service;
        private boolean recurring;
        private boolean replaceCurrent;
        private Trigger trigger = Trigger.NOW;
        private Bundle extras;

        Builder() {
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        /**
         * The lifetime is ignored, while the library keeps it on the job.
         */
        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        /**
         * Constraints are dropped, so a job never waits for a network; the library's scheduler
         * honours them.
         */
        public Builder setConstraints(int... constraints) {
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /**
         * No checks run here, while the library's build validates first and throws on an invalid
         * job.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
