/*
 * Verifies credentials over the app's TCP transfer protocol by sending a "ListRequests" message
 * and classifying the reply. doInBackground keeps its Connection in a field so
 * cancelAndStopListening can abort the transmission from another thread. After a successful login,
 * onPostExecute records the user, host and connection settings as a LoginEntry. It then notifies
 * the listener if one is still set and, while registerApplicationDetailsOnLogin is true, sends the
 * push registration to the server whatever the result.
 */
package galdeto.asign.client.task;

import android.os.AsyncTask;
import android.util.Log;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.ormdata.LoginEntry;
import galdeto.asign.client.service.GCMInstanceIDListenerService;
import galdeto.asign.client.transfer.Connection;
import galdeto.asign.client.transfer.Credentials;
import galdeto.asign.client.transfer.TransferMessage;

import java.util.Date;

public class LoginTCPAsyncTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = "LoginTCPTask";

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_CREDENTIALS_ERROR = 1;
    public static final int RESULT_NETWORK_ERROR = 2;
    public static final int RESULT_CANCELLED = 3;

    private String mUser;
    private String mPassword;
    private String mHostName;
    /**
     * Read only in onPostExecute; set it to false before execute to skip the registration call.
     */
    public boolean registerApplicationDetailsOnLogin = true;

    public interface  Listener {
        void onStarted();
        void onFinished(int result);
    }

    private Listener mListener;
    private Connection connection;

    public LoginTCPAsyncTask(String user, String password, String hostName, Listener listener) {
        mUser = user;
        mPassword = password;
        mListener = listener;
        mHostName = hostName;
    }

    /**
     * Has no effect until doInBackground has created the connection. After a cancel, AsyncTask
     * calls onCancelled instead of onPostExecute, so neither the LoginEntry nor the registration
     * is written.
     */
    public void cancelAndStopListening() {
        if (connection != null) {
            Log.w(TAG, "Cancel and stop listening called");
            this.cancel(true);
            connection.cancelTransmission();
            mListener = null;
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.d(TAG, "CANCEL CANCEL FINISHED");
    }

    @Override
    protected void onPreExecute() {
        if (mListener != null) {
            mListener.onStarted();
        }
    }

    @Override
    protected void onPostExecute(Integer result) {

        UserPreferences pref = UserPreferences.sharedPrefs();

        if (result == RESULT_SUCCESS) {
            // Stores the user and host with the port and SSL flag from preferences and the current
            // time.
            LoginEntry loginEntry = new LoginEntry(mUser, mHostName, pref.port(), pref.connectOverSSL(), new Date());
            loginEntry.saveNoDuplicates();
        }

        if (mListener != null) {
            mListener.onFinished(result);
        }

        if (registerApplicationDetailsOnLogin) {
            GCMInstanceIDListenerService.sendRegistrationToServer();
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {

        UserPreferences pref = UserPreferences.sharedPrefs();

        connection = new Connection(mHostName, pref.port());
        Credentials credentials = new Credentials(mUser, mPassword);
        TransferMessage tm = new TransferMessage("ListRequests");

        tm.setAuth(credentials.getUsername(), credentials.getPassword(true));
        TransferMessage response = connection.send(tm);

        // Checked after send returns, so a cancel during the send yields RESULT_CANCELLED whatever
        // the response was.
        if (isCancelled()) {
            return RESULT_CANCELLED;
        }

        Integer result;

        if (response == null || response.getName() == null) {
            result = RESULT_NETWORK_ERROR;
        } else {

            // Any reply name other than "ListRequestsResponse", "Error" included, counts as
            // rejected credentials; only a missing reply or name counts as a network error.
            switch (response.getName()) {
                case "ListRequestsResponse":
                    result = RESULT_SUCCESS;
                    break;

                case "Error":
                default:
                    result = RESULT_CREDENTIALS_ERROR;
                    break;
            }
        }

        return result;
    }
}
