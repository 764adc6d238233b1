// Stand-in for Google Maps, a renderer that can't run here: a marker on a GoogleMap. Markers
// compare by identity, so they can be used as map keys.
package com.google.android.gms.maps.model;

public final class Marker {
    private final Overlays owner;
    private LatLng position;
    private final boolean draggable;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private boolean visible = true;

    public Marker(Overlays owner, MarkerOptions options) {
        this.owner = owner;
        position = options.position;
        draggable = options.draggable;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    /** No info window is drawn, so the snippet is not kept. */
    public void setSnippet(String snippet) {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
