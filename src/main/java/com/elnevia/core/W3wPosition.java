/*
 * A mutable record that callers fill field by field through the setters; only the language is
 * fixed when it is made. Values never set read as 0, and words never set read as null.
 */
package com.elnevia.core;

import com.elnevia.W3wLanguageEnum;

/**
 * A three-word square: its word numbers, words, centre and bounds.
 */
public class W3wPosition {
    public int i, j, k;
    private final W3wLanguageEnum language;
    private String w1, w2, w3;
    private double lat, lng;
    private double southLat, westLng, northLat, eastLng;

    public W3wPosition(W3wLanguageEnum language) {
        this.language = language;
    }

    public void setWords(String w1, String w2, String w3) {
        this.w1 = w1;
        this.w2 = w2;
        this.w3 = w3;
    }

    /**
     * Word numbers above 25000 are sea words.
     */
    public boolean isSea() {
        // One number above the threshold is enough to make the square sea; for example, 12, 30000,
        // 7 is sea, while 25000 itself is not.
        return i > 25000 || j > 25000 || k > 25000;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public void setBounds(double southLat, double westLng, double northLat, double eastLng) {
        this.southLat = southLat;
        this.westLng = westLng;
        this.northLat = northLat;
        this.eastLng = eastLng;
    }

    public String getW3W() {
        // Joins the words with dots in setWords order; a word never set appears as "null".
        return w1 + "." + w2 + "." + w3;
    }
}
