/*
 * Fetches geo alarm zone data from the server with a GET request built by the inner task class.
 * checkAndReplaceAlarms hands the raw result to a caller's listener. triggerGeoAlarmsUpdate
 * supplies its own listener that has GeoAlarmHelper parse the response, shows a toast for success,
 * parse failure or request failure, and then sends a local broadcast. Each call creates a new task
 * and sets its listener before execute().
 */
package galdeto.asign.client.geoalarm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.task.GenericRequestTask;
import galdeto.asign.client.task.MediaType;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;

/**
 * Can be instantiated within any activity/ service and will check and
 * replace geoalarms.json API data.
 * 
 *
 */
public class GeoAlarmServerUpdater {
	
	/**
	 * Local broadcast action sent after every triggerGeoAlarmsUpdate result; the boolean outcome
	 * is stored under the key below.
	 */
	public static final String kGeoAlarmServerUpdaterDidUpdate = "kGeoAlarmServerUpdaterDidUpdate";
	public static final String kGeoAlarmServerUpdaterResult = "kGeoAlarmServerUpdaterResult";
	
	private Context mContext;
	
	public GeoAlarmServerUpdater(Context context) {
		mContext = context;
	}
	
	/*
	 * Fetches the geo alarms from the server and passes the result to the given listener.
	 */
	public void checkAndReplaceAlarms(GenericRequestTask.Listener listener) {
    	GeoAlarmServerGETTask getTask = new GeoAlarmServerGETTask();
        getTask.listener = listener;
        getTask.execute();
    }

    // Fetches the geo alarms, stores them in the user preferences and broadcasts the result.
    public void triggerGeoAlarmsUpdate() {

        GeoAlarmServerGETTask getTask = new GeoAlarmServerGETTask();

        getTask.listener = new GenericRequestTask.Listener() {
            @Override
            public void postTaskFinished(boolean success, int returnCode, String responseStr) {
                // success here means the request succeeded; a parse failure is handled separately
                // inside this branch.
                if (success) {
                    // Parse the response and insert it into UserPrefs.
                    if (GeoAlarmHelper.parseServerResponse(responseStr)) {
                        GlobalToaster.makeSuccessToast(
                        		mContext.getResources().getString(R.string.geo_alarm_zones_update_success), 
                                Gravity.TOP);
                    }
                    else {
                        GlobalToaster.makeErrorToast(
                        		mContext.getResources().getString(R.string.geo_alarm_zones_parse_fail), 
                                Gravity.TOP);
                    }
                }
                else {
                    // returnCode fills the format argument of the failure string, so the user sees
                    // the server's code.
                    GlobalToaster.makeErrorToast(
                    		mContext.getResources().getString(R.string.geo_alarm_zones_update_fail, returnCode), 
                            Gravity.TOP);
                }
                
                // Sent whatever the outcome, but the extra carries the request's success, so a
                // parse failure still broadcasts true.
                Intent intent = new Intent(kGeoAlarmServerUpdaterDidUpdate);
                intent.putExtra(kGeoAlarmServerUpdaterResult, success);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        };
        
        getTask.execute();
    }

    class GeoAlarmServerGETTask extends GenericRequestTask {

        @Override
        protected URL provideUrl(String serverURL) throws MalformedURLException {

        	// The scheme is read from preferences on every request, and serverURL is inserted as
        	// given, so it may include a port.
        	String scheme = UserPreferences.sharedPrefs().transferProtocol();
            String urlString = String.format("%s://%s/api/geoalarms.json", scheme, serverURL);
            return new URL(urlString);
        }

        @Override
        protected MediaType provideContentType() {
            // A GET carries no payload, so both content type and body are null.
            return null;
        }

        @Override
        protected String provideRequestBody() throws JSONException {
            return null;
        }

        @Override
        protected String provideRequestMethod() {
            return "GET";
        }
    }
}
