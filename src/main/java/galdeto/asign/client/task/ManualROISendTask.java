/*
 * Runs a single PhotoTransfer of a photo region flagged as manually chosen, and measures how long
 * it takes. doInBackground requires a logged-in user, builds credentials and the endpoint from
 * preferences, and maps the transfer's boolean result to a result code. onPreExecute and
 * onPostExecute stamp the start and end times and notify the listener, which must not be null.
 * runOnCurrentThread drives the same steps synchronously.
 */
package galdeto.asign.client.task;

import android.content.Context;
import android.graphics.RectF;
import android.os.AsyncTask;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.transfer.Credentials;
import galdeto.asign.client.transfer.Endpoint;
import galdeto.asign.client.transfer.PhotoTransfer;
import galdeto.asign.client.transfer.TransferDetails;

import java.util.Date;

/**
 * Task for sending a manually selected photo region (ROI) to the server
 */
public class ManualROISendTask extends AsyncTask<Void,Void,Integer> {

    public interface  Listener {
        void onStarted(ManualROISendTask task);
        void onFinished(ManualROISendTask task, int result);
    }

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_LOGGED_OUT_ERROR = 1;
    public static final int RESULT_NETWORK_ERROR = 2;

    private Context mContext;
    private PhotoEntity mEntity;
    private RectF mRegion;
    private Date mStartDate;
    private Date mEndDate;

    private Listener mListener;

    public ManualROISendTask(Context context, PhotoEntity entity, RectF region, Listener listener) {
        mContext = context;
        mEntity = entity;
        mRegion = region;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mStartDate = new Date();
        mListener.onStarted(this);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        UserPreferences pref = UserPreferences.sharedPrefs();

        if (!pref.isLoggedIn()) {
            return RESULT_LOGGED_OUT_ERROR;
        }

        Credentials credentials = new Credentials(pref.userName(), pref.password());

        // Uses hostName, not the hostNameForHTTPS that the HTTP tasks in this package use.
        Endpoint endpoint  = new Endpoint(pref.hostName(), pref.port());

        TransferDetails details = TransferDetails.createPhotoRegionDetailsFromRect(mRegion, 100);
        details.manualROI = true;

        // Any false from the transfer is reported as a network error; no other cause is told
        // apart.
        boolean success = new PhotoTransfer(mContext, mEntity, credentials, details).execute(endpoint, null);

        if (success) {
            return RESULT_SUCCESS;
        } else {
            return RESULT_NETWORK_ERROR;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        mEndDate = new Date();
        mListener.onFinished(this, result);
    }

    public long getTransferTimeMillis() {
        // Returns 0 until both stamps exist; a start at 1000 ms and an end at 3500 ms gives 2500.
        if (mStartDate == null || mEndDate == null) {
            return 0;
        }
        return mEndDate.getTime() - mStartDate.getTime();
    }

    /**
     * Calls the lifecycle methods directly on the caller's thread and blocks until the transfer
     * ends. If the task was cancelled, onCancelled runs instead, so no end time is stamped and
     * getTransferTimeMillis stays 0.
     */
    public void runOnCurrentThread() {
        onPreExecute();
        Integer result = doInBackground();

        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
    }
}
