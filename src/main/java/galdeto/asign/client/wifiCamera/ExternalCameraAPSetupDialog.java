/*
 * Leads the user through setup: pick the camera's Wi-Fi SSID from scan results, enter its
 * password, optionally an app name, and then pick the server-side network or the mobile-data
 * entry. currentSetting holds the step. List taps and the next button both advance through
 * goToNextState, which swaps the visible views and saves each value to the Registry. newInstance
 * must run first, because onCreateView reads the scan list and registry from static fields that
 * every instance shares.
 */
package galdeto.asign.client.wifiCamera;

import android.app.DialogFragment;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import galdeto.asign.client.R;

import java.util.List;

public class ExternalCameraAPSetupDialog extends DialogFragment {
	private static final String TAG = "CamNETSetupDialog";
	/**
	 * Static, so setting these on one instance changes every dialog shown afterwards.
	 */
	private static boolean requiresAppName = true;
	private static String serviceName = "WiFi Camera";
	
	public ExternalCameraAPSetupDialog() {}
	
	public void setRequiresAppName(boolean requires) {
		requiresAppName = requires;
	}
	
	public void setServiceName(String service) {
		serviceName = service;
	}
	
	/**
	 * Appends a null entry to the caller's own list, so that list must accept additions. The
	 * adapter shows this entry as the mobile-data choice and hides it during the camera step.
	 */
	public static ExternalCameraAPSetupDialog newInstance(List<ScanResult> scanResults, Registry registry) {
		ExternalCameraAPSetupDialog dialog = new ExternalCameraAPSetupDialog();
		latestScanResults = scanResults;
		latestScanResults.add(null);
		ExternalCameraAPSetupDialog.registry = registry;
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// currentSetting is static, so each new dialog resets it to the first step here.
		currentSetting = Setting.CameraSSID;
		setStyle(STYLE_NORMAL, 0);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The password and app-name sections start hidden and the next button disabled, so only a
		// list tap acts on the first step. appNameText stays unset when requiresAppName is false,
		// and goToNextState then skips the app-name step.
		View v = inflater.inflate(R.layout.dialog_flashair_net_setup, container, false);
		titleText = (TextView)v.findViewById(R.id.flashSetup_title);
		titleText.setText("Select " + serviceName + " WiFi SSID");
		
		passwordLayout = (LinearLayout)v.findViewById(R.id.flashSetup_passwordLayout);
		passwordLayout.setVisibility(View.GONE);
		passwordText = (EditText)v.findViewById(R.id.flashSetup_passwordEntry);
		passwordText.setHint(serviceName + " WiFi Password");
		passwordText.setText(registry.getSetting(Setting.CameraPassword));
		
		appNameLayout = (LinearLayout)v.findViewById(R.id.flashSetup_appNameLayout);
		appNameLayout.setVisibility(View.GONE);
		if (requiresAppName) {
			appNameText = (EditText)v.findViewById(R.id.flashSetup_appNameEntry);
			appNameText.setText(registry.getSetting(Setting.FlashAppName));
		} 
		
		ssidList = (ListView)v.findViewById(R.id.flashSetup_list);
		ssidList.setVisibility(View.VISIBLE);
		ssidList.setAdapter(new FlashAirNetworkAdapter());
		ssidList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the static list directly, so the last row yields the null
				// mobile-data entry. For the network step, null is saved as an empty string.
				ScanResult scanResultInfo =latestScanResults.get(position);
				String ssid;
				if (scanResultInfo != null) {
					ssid = scanResultInfo.SSID;
				} else {
					ssid = null;
				}
				Log.i(TAG,"Selected SSID " + ssid + " for state " + currentSetting);
				if (currentSetting == Setting.CameraSSID) {
					registry.saveSetting(Setting.CameraSSID, ssid);
				} else if (currentSetting == Setting.NetworkSSID){
					if (ssid == null)
						ssid = "";
					registry.saveSetting(Setting.NetworkSSID, ssid);
				}
				goToNextState();
			}
		});
		
		Button cancelBtn = (Button)v.findViewById(R.id.flashSetup_cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses without saving the current step; values saved by earlier steps remain.
				dismiss();
				if (listener != null)
					listener.onReturnFromDialog();
			}
		});
		
		nextButton = (Button)v.findViewById(R.id.flashSetup_okBtn);
		nextButton.setEnabled(false);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToNextState();
			}
		});

		return  v;
	}

	private LinearLayout appNameLayout;
	private EditText appNameText;
	private LinearLayout passwordLayout;
	private EditText passwordText;
	private Button nextButton;
	private TextView titleText;
	private ListView ssidList;

	/**
	 * Each case saves the value of the step being left, except the SSID steps, which the list tap
	 * has already saved. Example without an app name: CameraSSID, CameraPassword, NetworkSSID,
	 * then dismiss.
	 */
	public void goToNextState() {
		switch (currentSetting) {
		case CameraSSID:
			currentSetting = Setting.CameraPassword;
			ssidList.setVisibility(View.GONE);
			passwordLayout.setVisibility(View.VISIBLE);
			nextButton.setEnabled(true);
			titleText.setText("Password for " + serviceName + " Network");
			break;
		case CameraPassword:
			if (requiresAppName) {
				currentSetting = Setting.FlashAppName;
				passwordLayout.setVisibility(View.GONE);
				appNameLayout.setVisibility(View.VISIBLE);
				titleText.setText(serviceName + " App Name");
			} else {
				// The adapter is refreshed because its count grows by one once the step leaves
				// CameraSSID, exposing the mobile-data entry.
				currentSetting = Setting.NetworkSSID;
				((FlashAirNetworkAdapter)ssidList.getAdapter()).notifyDataSetChanged();
				titleText.setText("SSID for Server Connected Network (or mobile data)");
				passwordLayout.setVisibility(View.GONE);
				ssidList.setVisibility(View.VISIBLE);
				nextButton.setEnabled(false);
			}
			registry.saveSetting(Setting.CameraPassword, passwordText.getText().toString());
			break;
		case FlashAppName:
			currentSetting = Setting.NetworkSSID;
			((FlashAirNetworkAdapter)ssidList.getAdapter()).notifyDataSetChanged();
			ssidList.setVisibility(View.VISIBLE);
			appNameLayout.setVisibility(View.GONE);
			nextButton.setEnabled(false);
			titleText.setText("SSID for Server Connected Network (or mobile data)");
			registry.saveSetting(Setting.FlashAppName, appNameText.getText().toString());
			break;
		case NetworkSSID:
			dismiss();
			if (listener != null)
				listener.onReturnFromDialog();
			break;
		}
	}
	
	public interface Listener {
		void onReturnFromDialog();
	}
	
	public Listener listener;
	
	public enum Setting {
		CameraSSID ,
		CameraPassword ,
		NetworkSSID ,
		FlashAppName ;
	}
	
	public interface Registry {
		String getSetting(Setting which);
		void saveSetting(Setting which, String setting);
	}
	
	static Registry registry;
	private static Setting currentSetting;
	static List<ScanResult> latestScanResults;
	
	public class FlashAirNetworkAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// Example: three scan results plus the appended null make four entries, so three rows
			// show for the camera step and four for the network step.
			if (latestScanResults != null) {
				if (currentSetting == Setting.CameraSSID)
					return latestScanResults.size() - 1;
				else
					return latestScanResults.size();
			} else
				return 0;
		}

		@Override
		public Object getItem(int position) {
			if (latestScanResults != null)
				return latestScanResults.get(position);
			else
				return null;
		}

		@Override
		public long getItemId(int position) {
			if (latestScanResults != null)
				return position;
			else
				return -1;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			// A recycled view is reused only if it is a TextView, and its styling is reapplied
			// every time.
			if (convertView != null && convertView instanceof TextView) {
				tv = (TextView)convertView;
			} else {
				tv = new TextView(parent.getContext());
			}
			
			tv.setTextColor(getResources().getColor(R.color.black));
			tv.setMinHeight((int)getResources().getDimension(R.dimen.flash_wifi_list_entry_height));
			tv.setGravity(Gravity.CENTER_VERTICAL);
			
			ScanResult scanResult = latestScanResults.get(position);
			if (scanResult != null) {
				tv.setText(latestScanResults.get(position).SSID);
			} else {
				tv.setText(getString(R.string.flashair_select_3g));
			}
			return tv;
		}

	};
}
