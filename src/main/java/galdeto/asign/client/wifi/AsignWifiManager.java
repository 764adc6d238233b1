package galdeto.asign.client.wifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

/**
 * AsignWifiManager allows easy connecting to specific networks by SSID,
 * plus event callbacks for how it's going.
 */
public class AsignWifiManager
{
	
// ===========================================================================
// Internal Defs
// ===========================================================================

	private static final String TAG = "AsignWifiBoss";
	
	/**
	 * Origin IDs at or below this value count as 3G. -1 is kept separately to mean "origin not
	 * set", so this must stay below -1.
	 */
	public static final int ORIGIN_ID_3G = -2; //< using 3G at origin
	
	public interface Listener {
		void connectionBegan             (String SSID);
		void connectionComplete          (String SSID);
		void connectionFailed            (Failure error, String SSID);
		void disconnectionBegan          (String SSID);
		void disconnectionComplete       (String SSID);
		void scanComplete                (List<ScanResult> scanResults);
	}
	
	public enum Failure {
		NetworkNotPresent,
		NetworkCannotConnect,
		ConnectionCancelled,
	}
	
// ===========================================================================
// Members
// ===========================================================================
	
	private Activity mActivity;
	
	private Listener mListener;
	
	private WifiManager wifiManager;
	
	private ConnectivityManager connectivityManager;
	
	private BroadcastReceiver eventReceiver;
	
	private volatile boolean cancelConnectThread;
	
	private volatile int connectGeneration;
	
	private String lastConnectedSSID;
	
	
	/**
	 * -1 means no origin recorded yet. returnToOriginNetwork only logs a warning while it is -1.
	 */
	public int originNetworkID = -1; //< network ID before the WifiBoss altered anything.
	
// ===========================================================================
// Constructor
// ===========================================================================

	public AsignWifiManager(Activity activity, Listener listener) {
		
		mListener = listener;
		mActivity = activity;

		wifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) mActivity.getSystemService(Activity.CONNECTIVITY_SERVICE);

		// Seeded so the first DISCONNECTED event can report a name. This is null when wifi is not
		// connected at construction.
		lastConnectedSSID = getCurrentNetworkSSID();
		
		// wifi broadcast events receiver used by this class
		eventReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				switch (action) {
					case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION: {
						mListener.scanComplete(wifiManager.getScanResults());
					} break;
					case WifiManager.NETWORK_STATE_CHANGED_ACTION: {
						NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
						NetworkInfo.State state = netInfo.getState();
						switch(state) {
							case DISCONNECTING:
								// getCurrentNetworkSSID returns null unless the state is
								// CONNECTED, so the listener may receive null here.
								mListener.disconnectionBegan(getCurrentNetworkSSID());
								break;
							case CONNECTED:
								// Stored exactly as getSSID() returns it, without the quote
								// trimming that getCurrentNetworkSSID applies.
								lastConnectedSSID = wifiManager.getConnectionInfo().getSSID();
								break;
							case DISCONNECTED:
								mListener.disconnectionComplete(lastConnectedSSID);
								// Placeholder that is reported if another DISCONNECTED arrives
								// before the next CONNECTED.
								lastConnectedSSID = "NoConnection";
								break;
						}
					} break;
				}
			}
		};
	}
	
// ===========================================================================
// Accessors
// ===========================================================================

	/**
	 * Registers for the following wifi intents:
	 * Network State Changed, Scan Results Available
	 */
	public void registerForWifiEvents() {

		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

		mActivity.registerReceiver(eventReceiver, filter);	
	}
	
	public void unregisterFromWifiEvents() {
		try {
			mActivity.unregisterReceiver(eventReceiver);
		} catch (Exception e) {
			// IllegalArgumentException is what unregistering a never-registered receiver throws.
			// It is swallowed silently; anything else is printed.
			if (!(e instanceof IllegalArgumentException)) { e.printStackTrace(); }
			// no need to kill process if receiver was never registered!
		}		
	}
	
	public void ensureWifiEnabled() {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}		
	}
	
	public void rememberCurrentNetworkAsOrigin() {
		int currentID = getCurrentNetworkID();
		originNetworkID = (currentID == -1) ? ORIGIN_ID_3G : currentID;
	}
	
	/** Does a scan and inevitably fires a scanComplete() via the listener
	 * @return true if the scan was started correctly
	 */
	public boolean requestWifiScan() {
		ensureWifiEnabled();
		return wifiManager.startScan();
	}
	
	/** Sets an internal flag to cancel any connection that is in progress. 
	 * The listener's connectionFailed() will be fired with a ConnectionCancelled failure */
	public void cancelConnectionIfInProgress() {
		cancelConnectThread = true;
	}
	
// ===========================================================================
// Main ops
// ===========================================================================
	
	/** Returns true if user was on 3G when wifiBoss kicked in
	 * @return true it originNetworkID is outside bounds
	 */
	public boolean originNetworkIs3G() {
		// Uses <= rather than ==, so every value below -1 counts as 3G.
		return originNetworkID <= ORIGIN_ID_3G;
	}
	
	public void returnToOriginNetwork() {
		if (originNetworkID == -1) { 
			Log.w(TAG, "Attempted return to origin network, but origin network not yet set."); 
		} else {
			if (originNetworkIs3G()) {
				wifiManager.disconnect();
			} else {
				// Passes a null password, so the origin must appear in the latest scan. Otherwise
				// connectionFailed(NetworkNotPresent) fires.
				connectToSSIDWithAsyncEvents(networkSSIDForIDInConfiguredNetworks(originNetworkID), null);
			}
		}
	}
	
	public boolean isDeviceWifiEnabled() {
		return wifiManager.isWifiEnabled();
	}
	
	/** Starts a connection process on a thread, firing connectionBegan, plus connectionFailed/connectionComplete
	 */
	public void connectToSSIDWithAsyncEvents(final String SSID, final String password) {
		
		// Raising the flag first makes any earlier worker leave its wait loop. It is cleared only
		// just before the new worker starts.
		cancelConnectThread = true;
		final int myGeneration = ++connectGeneration;
		
		final int netID = networkIDForSSIDInLatestWifiScan(SSID, true, password);
		final int previousNetID = getCurrentNetworkID();
		
		if (netID == -1) {
			mListener.connectionFailed(Failure.NetworkNotPresent, SSID);
		} else {
			// Already on the target network: completes synchronously, with no worker thread and no
			// connectionBegan.
			if (netID == previousNetID) {
				mListener.connectionComplete(SSID);
			} else {
				// this is ok to call more than once anyway
				if (!wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(true);
				}
				// Notify of approach to connect
				mListener.connectionBegan(SSID); // TODO ensure this is only called once callback thread is running...
				// Create worker task
				Runnable connectTask = new Runnable() {
		
					@Override
					public void run() {
						
						// Drops the current link before enableNetwork(netID, true), which disables
						// all other configured networks.
						wifiManager.disconnect();
						
						// enable connecting to network
						boolean success = wifiManager.enableNetwork(netID, true);
						wifiManager.reconnect();
						
						// notify if enabling network failed
						if (!success) {
							// notify from the ui thread!
							mActivity.runOnUiThread(new Runnable(){
								public void run() {
									mListener.connectionFailed(Failure.NetworkCannotConnect, SSID);
								}
							});
							return;
						}
						
						// wait for network to engage
						Log.d(TAG, "connectToSSIDWithAsyncEvents: Waiting for Network " + SSID);
						// Polls every 300 ms with no time limit. It exits only on reaching netID
						// or on cancellation.
						while(getCurrentNetworkID() != netID && !cancelConnectThread && myGeneration == connectGeneration) {
							SystemClock.sleep(300);
						}
						
						// Report back success, or failure if cancelled
						if (getCurrentNetworkID() == netID && !cancelConnectThread && myGeneration == connectGeneration) {
							Log.d(TAG, "connectToSSIDWithAsyncEvents: Connected to " + SSID);
							// notify from the ui thread!
							mActivity.runOnUiThread(new Runnable(){
								public void run() {
									mListener.connectionComplete(SSID);
								}
							});
						} else {
							Log.w(TAG, "connectToSSIDWithAsyncEvents: Cancelled connection to " + SSID);
							// notify from the ui thread!
							mActivity.runOnUiThread(new Runnable(){
								public void run() {
									mListener.connectionFailed(Failure.ConnectionCancelled, SSID);
								}
							});
						}
						// Clean up the previous network
						if (previousNetID != -1) {
							// Passing false re-enables the previous network without disabling the
							// others. This undoes the disabling done by enableNetwork(netID,
							// true).
							wifiManager.enableNetwork(previousNetID, false);
						}
					}
				};
				// Cleared after connectionBegan and immediately before the thread starts, so the
				// new worker begins uncancelled.
				cancelConnectThread = false;
				new Thread(connectTask).start();
			}
		}
	}
	
// ===========================================================================
// Internal Ops and Utils
// ===========================================================================
	
	/** Returns the network ID for a known configured SSID.
	 * @param SSID the SSID to look up
	 * @return the networkID of a configured SSID, or -1 if not found
	 */
	public int networkIDForSSIDInConfiguredNetworks(String SSID) {
		List<WifiConfiguration> configs_list = wifiManager.getConfiguredNetworks();
		if (configs_list != null) {
			for (WifiConfiguration wc : configs_list) {
				if (SSIDsEqual(wc.SSID, SSID)) {
					return wc.networkId;
				}
			}
		}
		return -1;
	}
	
	public String networkSSIDForIDInConfiguredNetworks(int requestID) {
		List<WifiConfiguration> configs_list = wifiManager.getConfiguredNetworks();
		if (configs_list != null) {
			for (WifiConfiguration wc : configs_list) {
				if (wc.networkId == requestID) {
					return wc.SSID;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns -1 when the SSID is absent from the latest scan, even if it is configured.
	 * addNetwork also returns -1 when adding fails.
	 */
	public int networkIDForSSIDInLatestWifiScan(String SSID, boolean addIfNotConfigured, String password) {
		int result = -1;
		List<ScanResult> results = wifiManager.getScanResults();
		ScanResult foundResult = null;
		for (ScanResult r : results) {
			if (SSIDsEqual(r.SSID, SSID)) {
				foundResult = r;
				break;
			}
		}
		if (foundResult != null) {
			// see if the SSID is already configured
			result  = networkIDForSSIDInConfiguredNetworks(SSID);
			// if not, configure if requested
			if (result==-1 && addIfNotConfigured) {
				// it's a network we don't know about! Add.
				WifiConfiguration c = new WifiConfiguration();
				// WifiConfiguration expects the SSID and key wrapped in double quotes. The SSID
				// must therefore be passed in unquoted.
				c.SSID = '"' + SSID + '"';
				c.status = WifiConfiguration.Status.ENABLED;
				// With a null password, preSharedKey is left unset.
				if (password != null) {
					c.preSharedKey =  '"' + password + '"';	// password required here
				}
				result = wifiManager.addNetwork(c);
			}
		}
		
		return result;
	}
	
	/** Determine the current network ID of the connected Wifi network.
	 * @return Current network ID, or -1 if wifi is not connected.
	 */
	public int getCurrentNetworkID() {

		// Only the wifi connection counts. Any state other than CONNECTED, including CONNECTING,
		// yields -1.
		NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State state = netInfo.getState();

		int result = -1; // if not connected

		if (state==NetworkInfo.State.CONNECTED) {
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			result = connectionInfo.getNetworkId();
		}

		return result;
	}

	/** Determine the current SSID of the connected WiFi network.
	 * @return Current SSID, or null if wifi is not connected.
	 */
	public  String getCurrentNetworkSSID() {
		
		String result = null; 
		
		NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State state = netInfo.getState();

		if (state==NetworkInfo.State.CONNECTED) {
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			String ssid = connectionInfo.getSSID();
			// trim away the quotes...
			if (ssid.startsWith("\"")) {
				// Example: "\"Home\"" becomes "Home\"" here and then "Home" below. An unquoted
				// "Home" is left unchanged.
				ssid = ssid.substring(1, ssid.length());
			}
			if (ssid.endsWith("\"")) {
				ssid = ssid.substring(0, ssid.length()-1);
			}
			result = ssid;
		}
		
		return result;
	}

	/** Returns true if strings are equal, allowing for SSID marks to be added arbitrarily
	 * @param a first SSID
	 * @param b second SSID
	 * @return true if both are non-null and name the same SSID
	 */
	public static boolean SSIDsEqual(String a, String b) {
		// Examples: ("\"Home\"", "Home") is true, ("Home", "Home") is true, ("Home", "\"Home") is
		// false, and any null gives false.
		if (a==null || b==null) { return false; }
		if (a.startsWith("\"") && !b.startsWith("\"")) {
			return a.equals("\"" + b + "\"");
		} else if (!a.startsWith("\"") && b.startsWith("\"")) {
			return b.equals("\"" + a + "\"");
		} else {
			return a.equals(b);
		}
	}
}
