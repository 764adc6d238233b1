// Replacement for com.firebase.jobdispatcher, which no registry serves: conditions a job waits
// for once its window has begun.
package com.firebase.jobdispatcher;

public final class Constraint {
    /** Run only while some network is connected. */
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
