// Replacement for com.firebase.jobdispatcher, which no registry serves: when a job may run,
// as a window in seconds from the moment it is scheduled.
package com.firebase.jobdispatcher;

public final class JobTrigger {
    final int windowStart;
    final int windowEnd;

    JobTrigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }
}
