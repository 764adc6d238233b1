// Replacement for com.firebase.jobdispatcher, which no registry serves: the entry point that
// builds jobs and hands them to its driver, which schedules and runs them.
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Returns 0 once the job is scheduled (or a pending job of its tag is kept). */
    public int schedule(Job job) {
        return driver.schedule(job);
    }

    /** Stops the pending and running jobs of this tag; returns 0. */
    public int cancel(String tag) {
        return driver.cancel(tag);
    }
}
