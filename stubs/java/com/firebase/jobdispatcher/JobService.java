// Replacement for com.firebase.jobdispatcher, which no registry serves: the service a job runs
// in. The driver makes a fresh instance for each run, attaches it to the application's context,
// calls onCreate and onStartJob; jobFinished (or onStartJob returning false) ends the run and
// calls onDestroy. An instance made with new and never run has no job to finish.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    private GooglePlayDriver driver;

    public JobService() {
        super();
    }

    /** Returns true while work goes on in the background; that work then calls jobFinished. */
    public abstract boolean onStartJob(JobParameters job);

    /** Called when a running job is cancelled. */
    public abstract boolean onStopJob(JobParameters job);

    /** Ends the run; with needsReschedule the job is run again after a back-off. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (driver != null) {
            driver.jobFinished(this, needsReschedule);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    final void runJob(Context context, GooglePlayDriver driver, Job job) {
        this.driver = driver;
        attachBaseContext(context);
        onCreate();
        if (!onStartJob(job)) {
            jobFinished(job, false);
        }
    }

    final void stopJob(Job job) {
        onStopJob(job);
    }

    final void endRun() {
        driver = null;
        onDestroy();
    }
}
