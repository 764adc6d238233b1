// Replacement for com.firebase.jobdispatcher, which no registry serves: makes job triggers.
package com.firebase.jobdispatcher;

public final class Trigger {
    private Trigger() {
    }

    /** The job runs once windowStart seconds have passed, and should by windowEnd. */
    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        return new JobTrigger(windowStart, windowEnd);
    }
}
