package galdeto.asign.client.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import galdeto.asign.client.location.SmartLocation;

/**
 * This is implementation of a listener for our custom SmartLocation notifications.
 * Forwards the current SmartLocation location to the activity on the UI thread.
 */
class LocationUpdateReceiver extends BroadcastReceiver {
    final BaseActivity activity;
    LocationUpdateReceiver(BaseActivity host) {
        super();
        this.activity = host;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast carries no data. The location is read from SmartLocation when the
        // broadcast arrives, and a null location drops the update.
        final Location tmpLoc = SmartLocation.getInstance().getCurrentLocation();
        if (tmpLoc != null) {
            // Posted to the UI thread so overrides can touch views.
            this.activity.runOnUiThread(() -> activity.smartLocationUpdate(tmpLoc));
        }
    }
}
