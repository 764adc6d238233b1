/*
 * Immutable UTM grid reference in whole meters with its zone number and latitude band letter,
 * rendered as text by getZoneIdentifier and toString.
 */
package galdeto.asign.client.location;

public class UtmCoordinate {
    private final int zone;
    private final char latBand;
    private final int easting;
    private final int northing;

    public UtmCoordinate(int zone, char latBand, int easting, int northing) {
        this.zone = zone;
        this.latBand = latBand;
        this.easting = easting;
        this.northing = northing;
    }

    public int getZone() {
        return zone;
    }

    public char getLatitudeBand() {
        return latBand;
    }

    public String getZoneIdentifier() {
        // The zone is zero-padded to two digits: zone 5, band Q gives "05Q".
        return String.format("%02d%c", zone, latBand);
    }

    public int getEasting() {
        return easting;
    }

    public int getNorthing() {
        return northing;
    }

    @Override
    public String toString() {
        // Space-separated, for example "05Q 500000 2000000".
        return getZoneIdentifier() + ' ' + easting + ' ' + northing;
    }
}
