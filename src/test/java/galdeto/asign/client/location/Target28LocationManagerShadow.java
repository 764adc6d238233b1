package galdeto.asign.client.location;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The location manager as an app that targets API 28, like this one, sees it on newer Android:
 * GpsStatus listeners are still taken (Robolectric refuses them whatever the target).
 */
@Implements(LocationManager.class)
public class Target28LocationManagerShadow extends ShadowLocationManager {

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
    }
}
