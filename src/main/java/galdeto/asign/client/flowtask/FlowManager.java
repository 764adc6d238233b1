package galdeto.asign.client.flowtask;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The Flow Manager executes FlowTask. It allows scheduling of multiple tasks in a manager, and
 * will notify each scheduled flow task of listeners (even putting new listeners into tasks scheduled
 * before the listener arrived).
 *
 */
public class FlowManager extends FlowTask.Manager
{
    private static final String TAG = "FlowManager";

    private final Object syncLock = new Object();
    private final ArrayDeque<FlowTask> mPendingTasks = new ArrayDeque<>(16);
    private FlowTask mCurrentTask;
    private HashSet<FlowTask.Listener> mListeners = new HashSet<>(8);

    private Context mContext;
    private ExecutorService mExecutor;

    public FlowManager(Context context) {
        super();

        mContext = context;

        // A single background thread runs every task, so tasks never overlap.
        mExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Callers must hold syncLock. A task starts only when none is running, so tasks run one at a
     * time.
     */
    private void checkQueue() {

        if (mCurrentTask == null && !mPendingTasks.isEmpty()) {

            // Get the next task off the queue

            mCurrentTask = mPendingTasks.pop();

            // Spin off its execution
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // executeForManager calls onTaskFinish once execute returns, which frees the
                    // slot and starts the next task.
                    mCurrentTask.executeForManager(FlowManager.this);
                }
            });
        }
    }

    @Nullable
    public FlowTask getCurrentTask() {
        FlowTask result = null;
        synchronized (syncLock) {
            result = mCurrentTask;
        }
        return result;
    }

    public void scheduleTask(@NonNull FlowTask task) {
        synchronized (syncLock) {
            mPendingTasks.add(task);
            // Listeners already registered are copied into the task before it can start, so none
            // of them misses its begin notice.
            for (FlowTask.Listener l: mListeners) {
                task.addTaskListener(l);
            }
            checkQueue();
        }
    }

    @Override
    void onTaskFinish(FlowTask task) {

        synchronized (syncLock) {

            // Only the running task frees the slot. A finish from any other task is logged and
            // leaves the current task in place.
            if (mCurrentTask == task) {
                mCurrentTask = null;
            } else {
                Log.e(TAG, "Programmer bug - a task finished that wasn't managed!");
            }

            checkQueue();
        }

    }

    /** Add a FlowTask.Listener that will receive a broadcast of any status changes.
     *
     * @return true if the listener wasn't previously added
     */
    public boolean addTaskListener(FlowTask.Listener listener) {
        boolean added = false;
        if (listener != null) {
            synchronized (syncLock) {
                // The listener goes to the running task and to every pending task, and is kept in
                // the set so tasks scheduled later get it too.
                if (mCurrentTask != null) {
                    mCurrentTask.addTaskListener(listener);
                }
                for (FlowTask task: mPendingTasks) {
                    task.addTaskListener(listener);
                }
                added = mListeners.add(listener);
            }
        }
        return added;
    }

    /** Remove a FlowTask.Listener.
     * @return true if the listener was successfully removed (i.e., it had been added properly) */
    public boolean removeTaskListener(FlowTask.Listener listener) {
        boolean removed = false;
        if (listener != null) {
            synchronized (syncLock) {
                if (mCurrentTask != null) {
                    mCurrentTask.removeTaskListener(listener);
                }
                for (FlowTask task: mPendingTasks) {
                    task.removeTaskListener(listener);
                }
                removed = mListeners.remove(listener);
            }
        }
        return removed;
    }

}
