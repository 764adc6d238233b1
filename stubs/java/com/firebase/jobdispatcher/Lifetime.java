// Replacement for com.firebase.jobdispatcher, which no registry serves: how long a scheduled job
// is meant to live. The scheduler here keeps its jobs in memory, for the life of the process.
package com.firebase.jobdispatcher;

public final class Lifetime {
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
