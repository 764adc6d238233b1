/*
 * Checks whether the configured server can be reached, then reports 0, 1 or 2 to a listener on the
 * main thread. It POSTs to ping.php on the HTTPS host name, then opens TCP connections to the
 * plain host name. Those connections go to the chosen port, and also to port 443 when the ping
 * fails.
 */
package galdeto.asign.client.task;

import android.os.AsyncTask;

import galdeto.asign.client.UserPreferences;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CheckConnectionAsyncTask extends AsyncTask<Void, Void, Integer> {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_SERVER_NOT_REACHED = 1;
    public static final int RESULT_PORT_NOT_REACHED = 2;

    private Listener mListener;
    private UserPreferences mPreferences;

    public interface Listener {
        void onStarted();

        void onFinished(int result);
    }

    public CheckConnectionAsyncTask(Listener listener, UserPreferences preferences) {
        mListener = listener;
        mPreferences = preferences;
    }

    @Override
    protected void onPreExecute() {
        mListener.onStarted();
    }

    @Override
    protected void onPostExecute(Integer result) {
        mListener.onFinished(result);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();

        // Five seconds each for connecting and for waiting on data.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
        HttpConnectionParams.setSoTimeout(httpParameters, 5000);

        // Uses the HTTPS port unless it is 0, and then falls back to the general port setting.
        int port = mPreferences.httpsPort();
        if (port == 0) {
            port = mPreferences.port();
        }
        try {
            String url = String.format("%s://%s/ping.php",
                    mPreferences.transferProtocol(), mPreferences.hostNameForHTTPS());
            final HttpResponse response = httpclient.execute(new HttpPost(url));
            // A 200 ping trusts the server and returns the chosen port's result. Otherwise an
            // unreachable 443 means SERVER_NOT_REACHED, and a reachable 443 falls through to the
            // chosen port's result.
            if (response.getStatusLine().getStatusCode() == 200) {
                // Server is reached, check if port is ok
                return CheckPort(mPreferences.hostName(), port);
            } else if (CheckPort(mPreferences.hostName(), 443) == RESULT_PORT_NOT_REACHED) {
                // Server is not reached
                return RESULT_SERVER_NOT_REACHED;
            }
            // Server is not reached but port is so proceed
            return CheckPort(mPreferences.hostName(), port);
        } catch (Exception e) {
            // Any exception from the ping, such as an unknown host or a timeout, follows the same
            // 443-then-port fallback as a non-200 reply.
            if (CheckPort(mPreferences.hostName(), 443) == RESULT_PORT_NOT_REACHED) {
                return RESULT_SERVER_NOT_REACHED;
            }
            return CheckPort(mPreferences.hostName(), port);
        }
    }

    /**
     * Opens a plain TCP socket with a 5-second connect timeout. It returns RESULT_SUCCESS if the
     * connect succeeds, and RESULT_PORT_NOT_REACHED on any IOException.
     */
    private int CheckPort(String IP, int Port) {
        boolean PortOk = false;

        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(IP, Port), 5000);
            PortOk = socket.isConnected();
            socket.close();
        } catch (IOException e) {
            PortOk = false;
        }

        return PortOk ? RESULT_SUCCESS : RESULT_PORT_NOT_REACHED;
    }
}
