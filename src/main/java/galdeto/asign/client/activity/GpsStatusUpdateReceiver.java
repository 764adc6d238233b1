/*
 * Relays GPS-status broadcasts to a BaseActivity: on each broadcast it reads the current status
 * from SmartLocation, ignores the broadcast when that status is null, and calls
 * smartLocationGPSUpdate on the activity's UI thread.
 */
package galdeto.asign.client.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;

import galdeto.asign.client.location.SmartLocation;

class GpsStatusUpdateReceiver extends BroadcastReceiver {
    final BaseActivity activity;
    GpsStatusUpdateReceiver(BaseActivity host) {
        super();
        this.activity = host;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        final GpsStatus currentGpsStatus = SmartLocation.getInstance().getCurrentGpsStatus();
        if (currentGpsStatus != null) {
            this.activity.runOnUiThread(() -> activity.smartLocationGPSUpdate(currentGpsStatus));
        }
    }
}
