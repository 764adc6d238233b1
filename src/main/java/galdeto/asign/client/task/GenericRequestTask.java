/*
 * Runs one blocking HttpURLConnection request on an AsyncTask worker thread. Subclasses supply the
 * URL, method, content type and body through the abstract provide methods. doInBackground opens
 * and configures the connection, writes the body, then reads the error or input stream into
 * mResponse and records the status code. onPostExecute reads those fields back on the main thread
 * and reports to the public listener field. cancelAndStopListening aborts an in-flight request and
 * drops the listener.
 */
package galdeto.asign.client.task;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.util.StreamCloser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;

import timber.log.Timber;

public abstract class GenericRequestTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = "GenericPostTask";

    public interface  Listener {
        void postTaskFinished(boolean success, int responseCode, String response);
    }

    public static final int RESULT_OK = 0;
    public static final int RESULT_FAIL = 1;

    public Listener listener;

    /**
     * Applied only as the connect timeout; no read timeout is set, so waiting for the response is
     * not bounded here.
     */
    public int mTimeout = 10 * 1000; // 10 seconds

    private HttpURLConnection mConnection;

    private String mResponse;
    private int mResponseCode;

    public static String basicAuthString(String userName, String key) {
        return "Basic " + Base64.encodeToString((userName + ":" + key).getBytes(), Base64.NO_WRAP);
    }

    /**
     * Returning null makes the task fail without opening a connection.
     */
    protected abstract URL provideUrl(String hostName) throws MalformedURLException;

    protected abstract String provideRequestMethod();

    /**
     * Null sends no Content-Type and leaves output disabled, so provideRequestBody must then
     * return null as well, or writing the body throws and the task fails.
     */
    protected abstract MediaType provideContentType();

    protected abstract String provideRequestBody() throws JSONException;

    /**
     * Overridable hook; the default adds credentials from the shared preferences through
     * BasicAuth.
     */
    protected void setupAuthorization(HttpURLConnection connection) {
        BasicAuth.addAuthorization(connection, UserPreferences.sharedPrefs());
    }

    @Override
    protected Integer doInBackground(Void... params) {
        UserPreferences pref = UserPreferences.sharedPrefs();

        mConnection = null;
        mResponse = null;
        mResponseCode = 0;

        int result = RESULT_OK;

        try {
            try {
                URL url = provideUrl(pref.hostNameForHTTPS());

                if (url == null)
                    return RESULT_FAIL;

                mConnection = (HttpURLConnection) url.openConnection();
                mConnection.setRequestMethod(provideRequestMethod());
                mConnection.setConnectTimeout(mTimeout);

                MediaType type = provideContentType();

                if (type != null) {
                    mConnection.setDoOutput(true);
                    mConnection.addRequestProperty("Content-Type", type.getType());
                }

                setupAuthorization(mConnection);
                // The body is built and written only after connect; a JSONException from building
                // it ends the task as RESULT_FAIL.
                mConnection.connect();

                String body = provideRequestBody();

                if (body != null) {
                    OutputStreamWriter out = new OutputStreamWriter(mConnection.getOutputStream());
                    out.write(body);
                    out.close();
                }

                Timber.d("Sent request %s and got response code %d: '%s'",
                        url, mConnection.getResponseCode(), mConnection.getResponseMessage());

                // Only 200 counts as success; any other code, 201 or 204 included, sets
                // RESULT_FAIL and keeps the error stream text, if there is one, as the response.
                if (mConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    if (mConnection.getErrorStream() != null) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(mConnection.getErrorStream()));
                        String response;
                        StringBuilder responseBuilder = new StringBuilder();

                        // readLine drops line breaks, so a body "a\nb" is stored as "ab".
                        while ((response = in.readLine()) != null) {
                            responseBuilder.append(response);
                        }

                        StreamCloser.close(in);
                        mResponse = responseBuilder.toString();
                    }

                    result = RESULT_FAIL;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return RESULT_FAIL;
            } catch (JSONException e) {
                e.printStackTrace();
                return RESULT_FAIL;
            }

            // Failures from here on keep the result determined so far
            try {
                if (result == RESULT_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
                    String response;
                    StringBuilder responseBuilder = new StringBuilder();

                    while ((response = in.readLine()) != null) {
                        responseBuilder.append(response);
                    }

                    StreamCloser.close(in);
                    mResponse = responseBuilder.toString();
                }

                // Set for both outcomes, but an IOException while reading the success body skips
                // it and leaves the code at 0.
                mResponseCode = mConnection.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        if (listener != null) {
            listener.postTaskFinished(integer == RESULT_OK, mResponseCode, mResponse);
        }
    }

    /**
     * Does nothing until doInBackground has opened a connection. After that it cancels with
     * interruption and disconnects so blocked I/O fails. It also clears the listener, and since
     * AsyncTask then calls onCancelled instead of onPostExecute, no callback follows.
     */
    public void cancelAndStopListening() {
        if (mConnection != null) {
            Log.w(TAG, "Cancel and stop listening called");
            this.cancel(true);
            mConnection.disconnect();
            listener = null;
        }
    }
}
