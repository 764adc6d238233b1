// Replacement for com.firebase.jobdispatcher, which no registry serves: what a running job is
// handed by the scheduler.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
    /** The extras given to Job.Builder.setExtras, or an empty bundle. */
    Bundle getExtras();
}
