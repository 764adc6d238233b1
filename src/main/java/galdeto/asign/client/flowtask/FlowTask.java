package galdeto.asign.client.flowtask;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Base for work run by FlowManager. execute runs on a background thread and reports through the
 * announce methods. Listeners hear of each report on the main thread.
 */
public abstract class FlowTask
{

    //------------------------------------------------------------------------------------------------------
    // FlowTask representation interface
    //------------------------------------------------------------------------------------------------------

    public interface Listener
    {
        abstract void onTaskBeginUI(FlowTask task);

        abstract void onTaskProgressUI(FlowTask task, float progress);

        abstract void onTaskFinishUI(FlowTask task, boolean successfulEnd, Error error);
    }

    public enum Result
    {
        OK,
        Cancelled,
        Failed
    }

    public static class Error
    {
        public Error()
        {
            code = Result.OK;
            localisedDescription = null;
            tag = 0;
        }

        public Result code;
        @Nullable
        public String localisedDescription;
        public int tag; // implementation specific tag info, may be ignored
    }

    //------------------------------------------------------------------------------------------------------
    // FlowTask manager interface
    //------------------------------------------------------------------------------------------------------

    public static abstract class Manager
    {
        Manager()
        {
        }

        /**
         * Called on the executing thread after execute returns.
         */
        abstract void onTaskFinish(FlowTask task);
    }

    public static class Status
    {
        public boolean isBegun;
        public boolean isFinished;
        public boolean isCancelled;
        public float progress; // the latest progress value announced by the task

        public String toString() {
            return "Begun: " + isBegun + ". "
                    + "Finished: " + isFinished + ". "
                    + "Cancelled: " + isCancelled + ". "
                    + "Latest progress: " + progress;
        }
    }

    //------------------------------------------------------------------------------------------------------
    // Member variables
    //------------------------------------------------------------------------------------------------------

    private Manager mManager;

    private final Object listenersLock = new Object();
    private HashSet<Listener> mListeners = new HashSet<>(8);

    /**
     * Shared by all tasks. Every listener callback is posted to the main looper, in the order the
     * announcements were made.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    String mDescription;
    private boolean mBegun = false;
    private boolean mFinished = false;
    private volatile boolean mCancelled = false;
    private float mLatestProgress;

    //------------------------------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------------------------------

    /** Start this task on the given Manager. Will continue until the task reports that it is finished. */
    void executeForManager(Manager manager) {
        // The manager is set before execute so getManager works during the work. onTaskFinish
        // follows execute whether or not the task announced its finish.
        mManager = manager;
        try {
            execute();
        } finally {
            manager.onTaskFinish(this);
        }
    }

    private ArrayList<Listener> copyListeners() {
        synchronized (listenersLock) {
            return new ArrayList<>(mListeners);
        }
    }

    public final Manager getManager() {
        return mManager;
    }

    /** Add a Listener to this task to be notified of status updates.
     *
     * @param listener listener to add
     * @return true if the listener was added successfully (i.e., it wasn't already added, which is
     * a no-op, and returns false)
     */
    boolean addTaskListener(Listener listener) {
        if (listener != null) {
            synchronized (listenersLock) {
                // Returns false for null or for a listener already present. HashSet equality
                // decides what counts as a duplicate.
                return mListeners.add(listener);
            }
        }
        return false;
    }

    /** Remove a listener.
     * @return true if the listener was successfully removed (i.e., was added)
     */
    boolean removeTaskListener(Listener listener) {
        if (listener != null) {
            synchronized (listenersLock) {
                return mListeners.remove(listener);
            }
        }
        return false;
    }

    /**
     *  Call to request that the task be cancelled. The default implementation just notes your
     *  request has been made. You can query it later with isCancelled(), but otherwise it does nothing.
     */
    public void cancel() {
        // Only sets a flag, and the flag is never cleared. execute must poll isCancelled to
        // actually stop.
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Return the latest detailed status report for this task.
     */
    public Status getLatestStatus() {

        // Returns a fresh copy each call. Begun, finished and progress are read under the same
        // lock the announce methods write them with.
        synchronized (listenersLock) {
            Status s = new Status();

            s.isBegun = mBegun;
            s.isFinished = mFinished;
            s.isCancelled = mCancelled;
            s.progress = mLatestProgress;

            return s;
        }

    }

    /**
     * Return a pithy description of the task before its started
     */
    public String getDescription() {
        // Null unless a subclass sets mDescription.
        return mDescription;
    }

    /** Can the task be cancelled? */
    public boolean canBeCancelled() {
        // Always true here; subclasses may override it.
        return true;
    }

    //------------------------------------------------------------------------------------------------------
    // Inheriting classes must override this to execute their work
    //------------------------------------------------------------------------------------------------------

    /** Will be implemented by the child class to execute the actual task. */
    abstract void execute();

    //------------------------------------------------------------------------------------------------------
    // Inheriting classes may call these methods
    //------------------------------------------------------------------------------------------------------

    void announceTaskBegin() {

        synchronized (listenersLock) {

            // The flag is set before the post, so getLatestStatus can report the begin before
            // listeners receive it.
            mBegun = true;

            final FlowTask thiz = this;

            // Post a runnable to the UI thread to notify its listeners
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (FlowTask.Listener listener: copyListeners()) {
                        listener.onTaskBeginUI(thiz);
                    }
                }
            });

        }
    }

    /** Allows a task to notify listeners of a measure of progress.
     *
     * @param progress progress measurement
     */
    void announceProgress(final float progress) {

        synchronized (listenersLock) {

            // progress is final, so each posted runnable passes the value from its own call rather
            // than a later one.
            mLatestProgress = progress;

            final FlowTask thiz = this;

            // Post a runnable to the UI thread to notify its listeners
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (FlowTask.Listener listener: copyListeners()) {
                        listener.onTaskProgressUI(thiz, progress);
                    }
                }
            });

        }

    }

    /** If a task wants to indicate it's finished, it should call this. */
    void announceTaskFinish(final boolean success, final Error errorCode) {

        synchronized (listenersLock) {

            // Finishing neither removes listeners nor blocks later announcements.
            mFinished = true;

            final FlowTask thiz = this;

            // Post a runnable to the UI thread to notify its listeners
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (FlowTask.Listener listener: copyListeners()) {
                        if (listener != null) {
                            listener.onTaskFinishUI(thiz, success, errorCode);
                        }
                    }
                }
            });

        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Logs when the task is garbage collected.
        Log.d("FlowTask", "Destructing Flow Task: " + this.toString());
    }
}
