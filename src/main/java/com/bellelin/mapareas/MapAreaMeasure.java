package com.bellelin.mapareas;

/**
 * A length on the map: in meters on the ground, or in pixels on the screen at the map's zoom.
 */
public class MapAreaMeasure {

    public enum Unit {
        pixels,
        meters
    }

    public double value;
    public Unit unit;

    public MapAreaMeasure(double value, Unit unit) {
        this.value = value;
        this.unit = unit;
    }
}
