// Stand-in for Google Maps, a renderer that can't run here: told when a MapFragment's map is
// ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
