// Stand-in for Google Maps, a renderer that can't run here: what a GoogleMap hands its markers,
// lines, polygons and circles so that remove() takes them off it.
package com.google.android.gms.maps.model;

public interface Overlays {
    void remove(Object overlay);
}
