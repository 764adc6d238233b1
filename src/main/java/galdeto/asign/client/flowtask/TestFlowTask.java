/*
 * A demonstration task that simulates two 2-second work steps. It checks for cancellation at three
 * checkpoints and announces progress 1, 2 and 3 as it passes each checkpoint.
 */
package galdeto.asign.client.flowtask;

import android.util.Log;

public class TestFlowTask extends FlowTask
{
    public static final String TAG = "TestFlowTask";

    public String name = "name_me";

    public TestFlowTask(String name) {
        this.name = name;
    }

    @Override
    void execute() {
        announceTaskBegin();
        FlowTask.Error error = doTestStuff();
        // Success comes only from the cancel flag at this moment, not from error.code. For
        // example, cancelling after progress 3 finishes with success false while the code stays
        // OK.
        announceTaskFinish(!isCancelled(), error);
    }

    /**
     * Stops at the first checkpoint that sees a cancel and sets the code to Cancelled. An
     * interrupted sleep sets Failed instead, and the logged message for the interrupted step is
     * not followed by any later progress.
     */
    private Error doTestStuff() {
        Error error = new Error();
        Log.e(TAG, "Starting test task '" + name);
        try {
            // ** Checkpoint
            if (isCancelled()) {
                Log.e(TAG, "Cancelled test task '" + name);
                error.code = Result.Cancelled;
            }
            else {
                announceProgress(1.0f);

                // ** Checkpoint
                Log.e(TAG, "Test task '" + name + "' performing first work");
                Thread.sleep(2000);

                if (isCancelled()) {
                    Log.e(TAG, "Cancelled test task '" + name);
                    error.code = Result.Cancelled;
                }
                else {
                    announceProgress(2.0f);

                    // ** Checkpoint
                    Log.e(TAG, "Test task '" + name + "' performing second work");
                    Thread.sleep(2000);

                    if (isCancelled()) {
                        Log.e(TAG, "Cancelled test task '" + name);
                        error.code = Result.Cancelled;
                    }
                    else {
                        announceProgress(3.0f);
                    }

                }
            }


        } catch (InterruptedException e) {
            e.printStackTrace();
            error.code = Result.Failed;
        }
        return error;
    }
}
