// Stand-in for Google Maps, a renderer that can't run here: the map's own controls and gestures.
// Nothing here draws them, so the settings are taken and not kept.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
