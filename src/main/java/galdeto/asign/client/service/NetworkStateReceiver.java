package galdeto.asign.client.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;

/**
 * Watches network connectivity changes and triggers uploads
 * when a connection becomes available.
 */
public class NetworkStateReceiver extends BroadcastReceiver
{
    private static final String TAG = "NetworkStateReceiver";

    /*
     * Our connection broadcast Strings
     */
    public static final String kNetworkStateDidConnect = "kNetworkStateDidConnect";
    public static final String kNetworkStateDidDisconnect = "kNetworkStateDidDisconnect";

    /**
     * Kept static so the state survives across receiver instances, since the system may create a
     * new receiver for each broadcast. An empty string means no connected network is recorded. The
     * state is reset only when the process restarts.
     */
    private static String previousNetworkType = "";
    private static boolean hasPriorReading = false;

    /**
     * For use when we choose to initiate a call to the API
     * and want to make sure we aren't starting without a viable
     * connection.
     *
     * @param context The (possibly) application context
     * @return True if there are connected networks available
     */
    public static boolean checkConnectivityNow(Context context)
    {
        boolean connectionAvailable = false;

        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Returns null when there is no default network, which counts as not connected.
        final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnected())
        {
            connectionAvailable = true;
            Log.i(TAG, "Network check: " + activeNetwork.getTypeName() + " connected");
        }
        else
        {
            Log.d(TAG, "Network check: not connected");
        }

        return connectionAvailable;
    }

    private enum ConnectionChange
    {
        NoChange,
        Connected,
        Disconnected
    }

    /**
     * Call this when the NetworkStateReceiver's onReceive method
     * triggers, then trigger upload methods according to the connection direction
     * (disconnection or connection)
     *
     * @param context Our broadcast receiver's context object
     * @return A value within ConnectionChange
     */
    private ConnectionChange checkConnectivityChangeRelative(Context context)
    {
        ConnectionChange connectionChange = ConnectionChange.NoChange;

        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // A connection counts as recorded whenever a type name was stored on the connected path
        // below.
        boolean hadConnectionBefore = previousNetworkType.length() != 0;

        if (activeNetwork != null && activeNetwork.isConnected())
        {
            String activeNetworkTypeString = activeNetwork.getTypeName();

            /**
             * If we had a connection before and were monitoring previous states,
             * ONLY trigger an actual connection when the new network type is different.
             *
             * If we had a connection previously but weren't registered yet,
             * trigger upload.
             */
            if (hadConnectionBefore && hasPriorReading)
            {
                if (activeNetworkTypeString.compareTo(previousNetworkType) != 0)
                {
                    connectionChange = ConnectionChange.Connected;
                }
            }
            else
            {
                connectionChange = ConnectionChange.Connected;
            }

            /**
             * Still on the connected path, set previous network type
             */
            previousNetworkType = activeNetworkTypeString;
        }
        else
        {
            /**
             * If there's no active network and we had a connection before,
             * or this is the first reading, this is a disconnection.
             */
            if (hadConnectionBefore || !hasPriorReading)
            {
                connectionChange = ConnectionChange.Disconnected;
                previousNetworkType = "";
            }
        }

        // From here on, every call compares against the stored type. checkConnectivityNow never
        // reads or changes this state.
        hasPriorReading = true;

        return connectionChange;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ConnectionChange connectionChangeDirection = checkConnectivityChangeRelative(context);

        switch (connectionChangeDirection)
        {
            case Disconnected:
            {
                Log.w(TAG, "Network connectivity disconnection");

                Intent didDisconnectIntent = new Intent(kNetworkStateDidDisconnect);
                LocalBroadcastManager.getInstance(context).sendBroadcast(didDisconnectIntent);
            }
                break;

            // Only a Connected change starts uploads. In-app listeners learn of connect and
            // disconnect events through local broadcasts, which stay within this process.
            case Connected:
            {
                Log.i(TAG, "Network connectivity: We weren't connected before, now we are, so let's trigger things.");

                TrackingService.triggerUploadPoints(context);

                AsignJobDispatcher.getInstance()
                    .startEntityUploadJob(context,false,"");

                AsignJobDispatcher.getInstance().startROITransferJob(0, 0);

                Intent didConnectIntent = new Intent(kNetworkStateDidConnect);
                LocalBroadcastManager.getInstance(context).sendBroadcast(didConnectIntent);
            }
                break;

            case NoChange:
            {
                Log.v(TAG, "Network connectivity: We seem to have no change, so not triggering things.");
            }
                break;
        }
    }
}
