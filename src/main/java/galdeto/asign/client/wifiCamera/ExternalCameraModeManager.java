/*
 * Abstract base for a camera reached over Wi‑Fi, wrapping an ExternalCameraAPI for the camera's
 * HTTP-style calls and an AsignWifiManager whose events come back through the Listener methods.
 * Subclasses decide how the camera is opened, closed and monitored. Directory listings are fetched
 * on an AsyncTask and handed to a DirectoryListingListener on the UI thread. Monitoring compares
 * successive full recursive listings kept in oldFileNames and newFileNames, and downloads any path
 * that is new since the previous listing. Listing requests also refresh these two lists, and the
 * first listing seen becomes the baseline, so files already on the camera at that point are never
 * downloaded.
 */
package galdeto.asign.client.wifiCamera;

import android.app.Activity;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;

import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.util.DirListing;
import galdeto.asign.client.wifi.AsignWifiManager;
import galdeto.asign.client.wifiCamera.api.ExternalCameraAPI;

import java.util.ArrayList;
import java.util.List;

public abstract class ExternalCameraModeManager implements AsignWifiManager.Listener
{
    private static final String TAG = "ExtCameraModeMgr";

    /**
     * Created in the constructor with this object as its listener; the Listener callbacks below
     * only fire between registerForWifiEvents and unregisterFromWifiEvents.
     */
    protected AsignWifiManager wifiBoss;
    public AsignWifiManager getWifiManager() { return wifiBoss; }

    protected CameraManagerResponder mResponder;
    protected Activity mActivity;

    protected ExternalCameraAPI mAPI;

    protected boolean hasMessedWithWifiConnection = false;

    public abstract boolean userMayDownloadFiles();

    public ExternalCameraModeManager(CameraManagerResponder responder, Activity activity, ExternalCameraAPI api)
    {
        mActivity = activity;
        mResponder = responder;
        mAPI = api;

        wifiBoss = new AsignWifiManager(mActivity, this);
    }

    protected void registerForWifiEvents()
    {
        wifiBoss.registerForWifiEvents();
    }
    protected void unregisterFromWifiEvents()
    {
        wifiBoss.unregisterFromWifiEvents();
    }

    public abstract void open();
    public abstract void connectToCameraAsync();
    public abstract void close();

    public abstract void destroy();

    public ExternalCameraAPI getAPI() { return mAPI; }

    public void setHostName(String host)
    {
        mAPI.setHostName(host);
    }

    public String getHostName()
    {
        return mAPI.getHostName();
    }

    public byte[] downloadFile(String path)
    {
        return mAPI.downloadFile(path);
    }

    /**
     * Blocking camera calls run in doInBackground, off the UI thread; the listener is called from
     * onPostExecute on the UI thread.
     */
    public void requestListingForDirectory(final String dirName, final DirectoryListingListener listener)
    {
        AsyncTask<Void, Void, DirListing> listingFetcher = new AsyncTask<Void, Void, DirListing>()
        {
            @Override
            protected DirListing doInBackground(Void... params)
            {
                // Fetches the full recursive tree rather than only dirName so the monitor's file
                // lists stay current; the copy keeps later changes to listing.files out of
                // newFileNames.
                DirListing fullListing = mAPI.getFullRecursiveListing();
                if (fullListing != null)
                {
                    newFileNames = new ArrayList<>(fullListing.files);
                    if (oldFileNames == null)
                    {
                        // On the very first fetch the old and new lists are the same object, so
                        // the next monitor check treats only files added after this point as new.
                        oldFileNames = newFileNames;
                    }
                }
                // A second request for just the wanted folder, made even when the full listing
                // failed; its result, possibly null, goes to the listener unchanged.
                return getListingForDirectory(dirName);
            }

            @Override
            protected void onPostExecute(DirListing dirListing)
            {
                super.onPostExecute(dirListing);

                listener.receivedListing(dirListing);
            }
        };
        listingFetcher.execute();
    }

    public DirListing getListingForDirectory(String dirName)
    {
        return mAPI.getListingForPath(dirName);
    }

    @Override
    public void disconnectionBegan(String ssid)
    {
        // Only this callback does anything here; the other Listener methods are empty so
        // subclasses override just the ones they need.
        Log.w(TAG, "// disconnectionBegan " + ssid);
    }
    @Override
    public void disconnectionComplete(String ssid)
    {

    }
    @Override
    public void connectionBegan(String ssid)
    {

    }
    @Override
    public void connectionComplete(String ssid)
    {

    }
    @Override
    public void connectionFailed(AsignWifiManager.Failure reason, String ssid)
    {

    }
    @Override
    public void scanComplete(List<ScanResult> results)
    {

    }

    /*
     *
     *  Implementation of FlashAir monitoring
     */
    protected int monitorCheckInterval = 2000;
    /**
     * True only while doSingleMonitorCheckSynchronous is running, including during its downloads.
     */
    protected boolean isMonitoringNow = false;

    public boolean isMonitoring()
    {
        return isMonitoringNow;
    }

    public abstract void startMonitoring(boolean continuous);
    public abstract void stopMonitoring();

    /**
     * Blocks on listing and downloads, so callers run it on a worker thread. A null listing ends
     * the check without touching the saved lists, so the next check still compares against the
     * last good listing.
     */
    protected void doSingleMonitorCheckSynchronous()
    {
        isMonitoringNow = true;

        // use the full recursive listing - here we want all the files, not just those shown in the UI list
        DirListing listing = mAPI.getFullRecursiveListing();
        if (listing == null)
        {
            Log.e(TAG, "doSingleMonitorCheckSynchronous() lost connection or failed somehow - bailing");
            isMonitoringNow = false;
            return;
        }

        newFileNames = new ArrayList<>(listing.files);

        if (oldFileNames == null)
        {
            // First check with no baseline: nothing is downloaded, it only records what is
            // present.
            oldFileNames = newFileNames;
        }

        // triggered when files were added to the camera or SD card
        if (!oldFileNames.containsAll(newFileNames))
        {
            Log.d(TAG, "New files found");
            int newDownloads = 0;
            if (newFileNames != null && oldFileNames != null)
            {
                for (String newFileName : newFileNames)
                {
                    if (!oldFileNames.contains(newFileName))
                    {
                        Log.d(TAG, "Fetching file: " + newFileName);
                        GlobalToaster.makeToast("Copying photo from " + mAPI.getServiceName() + "...", null, Gravity.CENTER, 0);
                        newDownloads++;

                        // The responder is told before and after each download, and receives the
                        // bytes exactly as downloadFile returned them.
                        mResponder.cameraManagerMonitorWillDownload(newFileName);
                        byte[] imageData = mAPI.downloadFile(newFileName);
                        mResponder.cameraManagerMonitorFinishedDownload(newFileName, imageData);
                    }
                }

                // The UI is refreshed once after the whole batch rather than per file.
                if (newDownloads > 0)
                {
                    mResponder.refreshUIForCameraUpdate();
                }
            }
            else
            {
                Log.e(TAG, "ERROR: filename lists not prepared yet (newFileNames = " + newFileNames + ", oldFileNames = " + oldFileNames + ")");
            }
        }
        else
        {
            Log.d(TAG, "No new files found");
        }
        // The latest listing becomes the baseline, so a file that is deleted and later reappears
        // is downloaded again.
        oldFileNames = newFileNames;

        isMonitoringNow = false;
    }


    /**
     * Written both by requestListingForDirectory's background task and by the monitoring check;
     * either one can set the baseline first.
     */
    protected ArrayList<String> newFileNames;
    protected ArrayList<String> oldFileNames;

    public interface DirectoryListingListener
    {
        void receivedListing(DirListing list);
    }
}
