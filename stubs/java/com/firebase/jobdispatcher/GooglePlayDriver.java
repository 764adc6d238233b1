// Replacement for com.firebase.jobdispatcher, which no registry serves: the scheduler. Jobs wait
// on the main looper until their window starts and their constraints are met, then run in a new
// instance of their JobService. One pending job per tag; jobs are kept in memory only.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

public class GooglePlayDriver {
    private static final String TAG = "GooglePlayDriver";
    /** How long a job waiting for a network waits before looking again. */
    private static final long CONSTRAINT_RECHECK_MS = 30 * 1000;
    /** Back-off before a job that asked to be rescheduled runs again, doubled on each retry. */
    private static final long RETRY_BACKOFF_MS = 30 * 1000;
    private static final long RETRY_BACKOFF_MAX_MS = 60 * 60 * 1000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Run> pending = new HashMap<>();
    private final Map<JobService, Run> running = new IdentityHashMap<>();

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    synchronized int schedule(Job job) {
        Run current = pending.get(job.tag);
        if (current != null) {
            if (!job.replaceCurrent) {
                return 0;
            }
            handler.removeCallbacks(current);
        }
        enqueue(new Run(job, 0), job.trigger.windowStart * 1000L);
        return 0;
    }

    synchronized int cancel(String tag) {
        Run current = pending.remove(tag);
        if (current != null) {
            handler.removeCallbacks(current);
        }
        Iterator<Map.Entry<JobService, Run>> it = running.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<JobService, Run> entry = it.next();
            final JobService service = entry.getKey();
            final Job job = entry.getValue().job;
            if (job.tag == null ? tag == null : job.tag.equals(tag)) {
                it.remove();
                handler.post(() -> {
                    service.stopJob(job);
                    service.endRun();
                });
            }
        }
        return 0;
    }

    /** Called by a JobService from any thread; the run ends on the main looper. */
    void jobFinished(final JobService service, final boolean needsReschedule) {
        handler.post(() -> finish(service, needsReschedule));
    }

    private void finish(JobService service, boolean needsReschedule) {
        Run run;
        synchronized (this) {
            run = running.remove(service);
            if (run == null) {
                return;
            }
            // A job of the same tag scheduled meanwhile takes the place of a retry.
            if (needsReschedule && !pending.containsKey(run.job.tag)) {
                long backoff = Math.min(RETRY_BACKOFF_MS << Math.min(run.retries, 16), RETRY_BACKOFF_MAX_MS);
                enqueue(new Run(run.job, run.retries + 1), backoff);
            }
        }
        service.endRun();
    }

    private void enqueue(Run run, long delayMs) {
        pending.put(run.job.tag, run);
        handler.postDelayed(run, delayMs);
    }

    private boolean constraintsMet(Job job) {
        if (job.hasConstraint(Constraint.ON_ANY_NETWORK)) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            return info != null && info.isConnected();
        }
        return true;
    }

    private final class Run implements Runnable {
        final Job job;
        final int retries;

        Run(Job job, int retries) {
            this.job = job;
            this.retries = retries;
        }

        @Override
        public void run() {
            JobService service;
            synchronized (GooglePlayDriver.this) {
                if (pending.get(job.tag) != this) {
                    return;
                }
                if (!constraintsMet(job)) {
                    handler.postDelayed(this, CONSTRAINT_RECHECK_MS);
                    return;
                }
                pending.remove(job.tag);
                try {
                    service = job.service.newInstance();
                } catch (ReflectiveOperationException e) {
                    Log.e(TAG, "Can't create the service of job " + job.tag, e);
                    return;
                }
                running.put(service, this);
            }
            service.runJob(context, GooglePlayDriver.this, job);
        }
    }
}
