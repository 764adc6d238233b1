/*
 * Camera manager for a camera that joins the same network as the phone, so reaching it needs no
 * Wi‑Fi switching. A StationPinger repeatedly pings the current host through the API; a lost
 * camera clears the host name and resets the UI, and a found one adopts its IP. One long-lived
 * thread, started in the constructor, runs monitoring checks whenever it is unpaused, and
 * startMonitoring and stopMonitoring only flip volatile flags that it polls. open registers for
 * Wi‑Fi events and starts the pinger, close stops monitoring and pinging and clears the host, and
 * destroy also ends the monitoring thread.
 */
package galdeto.asign.client.wifiCamera;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import galdeto.asign.client.wifi.StationPinger;
import galdeto.asign.client.wifiCamera.api.ExternalCameraAPI;

public class STACameraManager extends ExternalCameraModeManager
{
    private static final String TAG = "STACameraMgr";

    /**
     * All three flags are written by callers and read by the monitoring thread, hence volatile.
     */
    private volatile boolean isRepeatMonitoring = false;
    private volatile boolean pauseMonitoring = false;
    private volatile boolean finishMonitoringThread = false;

    @Override
    public boolean userMayDownloadFiles()
    {
        return true;
    }

    /**
     * While paused, the thread polls every 500 ms. When unpaused it runs one check, or repeats
     * checks every monitorCheckInterval in continuous mode, and a single pass pauses itself again.
     */
    public Runnable monitorChecker = new Runnable()
    {
        @Override
        public void run()
        {
            while (!finishMonitoringThread)
            {
                if (!pauseMonitoring)
                {
                    do
                    {
                        doSingleMonitorCheckSynchronous();
                        if (isRepeatMonitoring)
                        {
                            SystemClock.sleep(monitorCheckInterval);
                        }
                        else
                        {
                            // Re-pausing here makes the thread idle until the next startMonitoring
                            // call.
                            pauseMonitoring = true;
                            Log.d(TAG, "Single runthru of monitoring complete for STA");
                        }
                    } while (isRepeatMonitoring);
                }
                else
                {
                    SystemClock.sleep(500);
                }
            }

            Log.d(TAG, "Monitor Checker thread finished for STA Camera Manager");
        }
    };
    private Thread monitorThread;

    // polls active IP to see if external service is available on the network
    private StationPinger mStationPinger = new StationPinger(new StationPinger.PingCallback()
    {
        @Override
        public boolean ping(String ip)
        {
            return mAPI.ping(ip);
        }
    }, new StationPinger.Listener() {
        @Override
        public void stationPingerResult(String ip, boolean success)
        {
            // Only changes trigger callbacks: a failed ping while a host is known, or a successful
            // ping while none is; repeated identical results do nothing.
            if (!success && getHostName() != null)
            {
                setHostName(null);
                mResponder.resetUIForDisconnection();
            }
            else if (success && getHostName() == null)
            {
                // Goes through the overridden setHostName, which also points the pinger at this
                // IP.
                setHostName(ip);
                mResponder.didConnectToCamera();
            }
        }
    });


    public STACameraManager(final CameraManagerResponder responder, Activity activity, ExternalCameraAPI api)
    {
        super(responder, activity, api);

        // Paused is set before the thread starts, so no check runs until startMonitoring; the
        // thread lives until destroy.
        monitorThread = new Thread(monitorChecker);

        // monitoring stays paused until startMonitoring() is called
        pauseMonitoring = true;
        monitorThread.start();
    }

    public void pausePinging()
    {
        mStationPinger.setPaused(true);
    }
    public void resumePinging()
    {
        mStationPinger.setPaused(false);
    }

    @Override
    public void close()
    {
        stopMonitoring();

        mStationPinger.stop();

        setHostName(null);

        unregisterFromWifiEvents();
    }

    @Override
    public void destroy()
    {
        // Set before close so the thread leaves its loop once its current check or sleep ends.
        finishMonitoringThread = true;

        close();
    }

    @Override
    public void open()
    {
        registerForWifiEvents();

        mStationPinger.start();
        // Unpaused explicitly in case pausePinging was called earlier.
        mStationPinger.setPaused(false);
    }

    @Override
    public void connectToCameraAsync()
    {
        AsyncTask<Void, Void, ExternalCameraAPI.ExternalCameraConnectionStatus> checker = new AsyncTask<Void, Void, ExternalCameraAPI.ExternalCameraConnectionStatus>()
        {
            @Override
            protected ExternalCameraAPI.ExternalCameraConnectionStatus doInBackground(Void... params)
            {
                return mAPI.checkConnection();
            }

            @Override
            protected void onPostExecute(ExternalCameraAPI.ExternalCameraConnectionStatus status)
            {
                super.onPostExecute(status);

                // Each failure status maps to a responder reason; a status not listed here
                // produces no callback.
                switch (status)
                {
                    case Connected:
                        mResponder.didConnectToCamera();
                        break;

                    case FailedTimeout:
                        mResponder.failedConnectToCamera(CameraManagerResponder.WifiCameraConnectionFailureReason.Timeout);
                        break;

                    case FailedCredentials:
                        mResponder.failedConnectToCamera(CameraManagerResponder.WifiCameraConnectionFailureReason.Credentials);
                        break;

                    case FailedUnavailable:
                        mResponder.failedConnectToCamera(CameraManagerResponder.WifiCameraConnectionFailureReason.Network);
                        break;
                }
            }
        };

        checker.execute();
    }

    @Override
    public void setHostName(String host)
    {
        super.setHostName(host);

        if (host != null)
        {
            // we have just learned our IP, use it as the station pinger's ping target
            mStationPinger.setIP(host);
        }
    }

    @Override
    public void startMonitoring(boolean continuous)
    {
        Log.d(TAG, "Monitoring started");
        isRepeatMonitoring = continuous;
        pauseMonitoring = false;
    }

    @Override
    public void stopMonitoring()
    {
        Log.d(TAG, "Monitoring stopped");
        pauseMonitoring = true;
        isRepeatMonitoring = false;
    }

    @Override
    public boolean isMonitoring()
    {
        // Also true when monitoring has been requested but no check has started yet, or when
        // continuous mode is set.
        return super.isMonitoring() || isRepeatMonitoring || !pauseMonitoring;
    }
}
