/*
 * Drives an automatic cycle that switches the device's Wi‑Fi between a camera and the main
 * network: connect to the camera, run one monitoring pass, reconnect to the main network, start an
 * upload job, then wait and repeat. A background thread posts checkState to the main looper every
 * two seconds while enabled, and each call advances at most one step. The Delegate performs each
 * action asynchronously, and the results come back through cameraDidConnect and the other
 * notification methods, which set flags that a later tick reads. invalidate stops the thread for
 * good, and start cannot revive that instance.
 */
package galdeto.asign.client.wifiCamera;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;
import galdeto.asign.client.jobdispatcher.EntityUploadJobService;

import java.util.Date;

public class NetSwitchingAutomator
{
    private static final String TAG = "NetSwtichAutomator";

    /**
     * Steps in the order the cycle visits them; a failed connection goes back to the matching
     * Should… state and retries without limit.
     */
    public enum State
    {
        Restart,                    // 0
        ShouldConnectToCamera,      // 1
        CameraIsConnecting,         // 2
        CameraIsConnected,          // 3
        CameraMonitoringForNewPhotos, //4
        ShouldConnectToNetwork,     // 5
        NetworkIsConnecting,        // 6
        NetworkIsWaiting            // 7
    };
    /**
     * Minimum time between starting the network reconnection and beginning the next camera cycle.
     */
    private static final long autoPollIntervalMillis = (15 * 1000);
    /**
     * Sleep between ticks, so every state change and every reaction to a flag can lag by up to two
     * seconds.
     */
    private static final long runLoopGranularity = 2000;
    private long lastAutoPollTimeMillis = 0L;

    private State currentState = State.Restart;

    /**
     * Set by the notification methods and cleared by the state that starts the matching action, so
     * a result left over from an earlier attempt can't advance the machine.
     */
    private boolean cameraConnected, cameraFailedToConnect, photoPollDone, networkReconnected, networkFailedToConnect;

    private Delegate mDelegate;

    private final boolean VERBOSE = true;

    /**
     * Volatile because invalidate runs on the caller's thread while the loop thread reads it.
     */
    private volatile boolean cancelThread = false;
    private boolean isRunning = false;

    private boolean isEnabled = false;

    /**
     * With reset the next tick starts a fresh cycle from Restart; without it, re-enabling resumes
     * at the state where the automator stopped.
     */
    public void setEnabled(boolean doEnable, boolean reset)
    {
        isEnabled = doEnable;
        if (reset)
        {
            currentState = State.Restart;
        }
    }
    public boolean isEnabled()
    {
        return isEnabled;
    }

    public NetSwitchingAutomator(Delegate delegate)
    {
        mDelegate = delegate;
    }

    @Override
    protected void finalize() throws Throwable
    {
        invalidate();
        super.finalize();
    }

    public void invalidate()
    {
        Log.d(TAG, "Network automator being cancelled - no longer useable");
        // Once set, the loop thread exits after its current sleep and start refuses to launch
        // another.
        cancelThread = true;
        setEnabled(false, true);
    }

    public void start()
    {
        if (cancelThread)
        {
            Log.e(TAG, "This automator has already been cancelled - cannot start this instance again!");
            return;
        }

        // While the loop thread is running, a further start does nothing.
        if (!isRunning)
        {
            cancelThread = false;
            new Thread(timerLoop).start();
        }
    }

    private void checkState()
    {
        // Each state either starts an asynchronous action and moves to a waiting state, or polls a
        // flag and stays until it is set.
        State oldState = currentState;

        switch (currentState)
        {
            case Restart:
                cameraConnected = false;
                cameraFailedToConnect = false;
                photoPollDone = false;
                networkReconnected = false;
                networkFailedToConnect = false;
                currentState = State.ShouldConnectToCamera;
                break;

            case ShouldConnectToCamera:
                cameraConnected = false;
                cameraFailedToConnect = false;
                currentState = State.CameraIsConnecting;
                mDelegate.connectToCameraAsync();
                break;

            case CameraIsConnecting:
                if (cameraConnected)
                {
                    currentState = State.CameraIsConnected;
                }
                else if (cameraFailedToConnect)
                {
                    currentState = State.ShouldConnectToCamera;
                }
                break;

            case CameraIsConnected:
                photoPollDone = false;
                currentState = State.CameraMonitoringForNewPhotos;
                // false requests a single pass; this state waits until fileMonitoringFinished is
                // called.
                mDelegate.startMonitoring(false);
                break;

            case CameraMonitoringForNewPhotos:
                if (photoPollDone)
                {
                    currentState = State.ShouldConnectToNetwork;
                }
                break;

            case ShouldConnectToNetwork:
                networkReconnected = false;
                networkFailedToConnect = false;
                currentState = State.NetworkIsConnecting;
                // The timer starts when reconnection begins, so connection time counts toward the
                // interval: if the network connects after 6 s, NetworkIsWaiting needs about 9 s
                // more.
                lastAutoPollTimeMillis = new Date().getTime();
                mDelegate.connectToMainNetwork();
                break;

            case NetworkIsConnecting:
                if (networkReconnected)
                {
                    currentState = State.NetworkIsWaiting;
                    // One upload job is started per cycle, once the main network is back.
                    AsignJobDispatcher.getInstance().startEntityUploadJob(null, false, null);
                }
                else if (networkFailedToConnect)
                {
                    currentState = State.ShouldConnectToNetwork;
                }
                break;

            case NetworkIsWaiting:
                long timePassed = (new Date().getTime() - lastAutoPollTimeMillis);
                Log.d(TAG, "Automator time passed " + timePassed);
                // Both conditions must hold, so a long upload keeps the automator on the main
                // network past the 15 s.
                if (timePassed >= autoPollIntervalMillis && !EntityUploadJobService.isUploadingNow())
                {
                    currentState = State.Restart;
                }
                break;
        }

        if (VERBOSE)
        {
            if (currentState != oldState)
            {
                Log.i(TAG, "Automator state change to: " + currentState);
            }
            else
            {
                Log.i(TAG, "Automator state no change (" + currentState + ")");
            }
        }

        // The delegate hears only real transitions, on the main thread, after the new state is
        // already set.
        if (currentState != oldState)
        {
            mDelegate.automationStateDidChange(currentState);
        }
    }

    private Runnable timerLoop = new Runnable()
    {
        @Override
        public void run()
        {
            isRunning = true;
            while (!cancelThread)
            {
                if (isEnabled)
                {
                    // checkState is posted rather than called, so the state machine and every
                    // delegate call run on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            checkState();
                        }
                    });
                }
                // The loop keeps sleeping while disabled, so enabling or cancelling takes effect
                // within one tick.
                SystemClock.sleep(runLoopGranularity);
            }

            isRunning = false;
            Log.d(TAG, "finalizing net switch thread");
        }
    };


    public void cameraDidConnect()
    {
        cameraConnected = true;
    }

    public void cameraDidFailToConnect()
    {
        cameraFailedToConnect = true;
    }

    public void networkDidFailToConnect()
    {
        networkFailedToConnect = true;
    }

    public void networkDidConnect()
    {
        networkReconnected = true;
    }

    public void fileMonitoringFinished()
    {
        photoPollDone = true;
    }


    public interface Delegate
    {
        void connectToCameraAsync();
        void startMonitoring(boolean forever);
        void connectToMainNetwork();
        void automationStateDidChange(State state);
    }
}
