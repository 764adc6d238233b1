package galdeto.asign.client.entity.tracking;

import galdeto.asign.client.entity.Entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An Asign collectable entity which tracks a user's movements through time and space. The track
 * consists of an ordered list of track points.
 */
public class Track extends Entity {

    /**
     * The starting values of mMaxAltitude and mMinAltitude. The maximum starts low at -1 and the
     * minimum starts high at 30000000, so a new track holds these until the extremes are set.
     */
    public static final double MAX_ALITUDE_UNKNOWN = -1;
    public static final double MIN_ALITUDE_UNKNOWN = 30000000;

    /** The name of the track. */
    private String mName;

    /** The date and time when the track was started */
    private Date mStartDate;

    /** The duration of the recorded track */
    private long mDuration = 0;

    /** The list of track points */
    private List<TrackPoint> mTrackPointList;

    private double mDistance = 0;

    private double mMaxSpeed = 0;

    private double mAvgSpeed = 0;

    private double mAscent = 0;

    private double mDescent = 0;

    private double mMaxAltitude = MAX_ALITUDE_UNKNOWN;

    private double mMinAltitude = MIN_ALITUDE_UNKNOWN;

    /** Optional end-user comments about the track, or its contents. */
    private String mComments = "";

    public boolean finished = false;

    /**
     * The track starts with an empty ArrayList, so addTrackPoint works without calling
     * setTrackPointList first.
     */
    public Track() {
        setTrackPointList(new ArrayList<TrackPoint>());
    }

    @Override
    public Entity.Type getType() {
        return Type.TRACK;
    }

    public void addTrackPoint(TrackPoint point) {
        this.getTrackPointList().add(point);
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public void setStartDate(Date startDate) {
        this.mStartDate = startDate;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    public List<TrackPoint> getTrackPointList() {
        return mTrackPointList;
    }

    /**
     * Keeps the given list itself rather than a copy, so changes made through either reference are
     * seen by both.
     */
    public void setTrackPointList(List<TrackPoint> trackPointList) {
        this.mTrackPointList = trackPointList;
    }

    /**
     * Increment the duration by the given amount
     */
    public void incrementDuration(int seconds) {
        // The int is widened to long before adding, so the running total is kept in long.
        this.setDuration(this.getDuration() + seconds);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public double getDistance() {
        return mDistance;
    }

    public void setDistance(double distance) {
        this.mDistance = distance;
    }

    public double getMaxSpeed() {
        return mMaxSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.mMaxSpeed = maxSpeed;
    }

    public double getAvgSpeed() {
        return mAvgSpeed;
    }

    public void setAvgSpeed(double avgSpeed) {
        this.mAvgSpeed = avgSpeed;
    }

    public double getAscent() {
        return mAscent;
    }

    public void setAscent(double ascent) {
        this.mAscent = ascent;
    }

    public double getDescent() {
        return mDescent;
    }

    public void setDescent(double descent) {
        this.mDescent = descent;
    }

    public double getMaxAltitude() {
        return mMaxAltitude;
    }

    public void setMaxAltitude(double altitude) {
        this.mMaxAltitude = altitude;
    }

    public double getMinAltitude() {
        return mMinAltitude;
    }

    public void setMinAltitude(double altitude) {
        this.mMinAltitude = altitude;
    }

    public String getComments() {
        return mComments;
    }

    public void setComments(String comments) {
        this.mComments = comments;
    }

    /**
     * Render the track's lat, long, alt points and speed to GeoJSON.
     * Coordinates are in lon, lat, alt order (instead of lat, lon, alt).
     *
     * @return String containing the track data, encoded as GeoJSON
     */
    public String geoJSONExportOfTrack() {
        StringBuilder geojson = new StringBuilder();
        StringBuilder speed = new StringBuilder();

        // Speeds are collected alongside the coordinates and written into properties afterwards,
        // one speed per track point in the same order.
        geojson.append("{ \"type\": \"Feature\",\n\t\"geometry\": {\n\t\t\"type\": \"LineString\",\n\t\t\"coordinates\": [\n\t\t");

        for (int i = 0; i < mTrackPointList.size(); i++) {
            TrackPoint point = mTrackPointList.get(i);
            // Locale.US keeps the decimal separator a dot whatever the device locale, so the
            // numbers stay valid JSON. %f gives six decimals, so 10.5 becomes 10.500000.
            String coordinates = String.format(Locale.US, "[%f, %f, %f]", point.getLongitude(), point.getLatitude(), point.getAltitude());
            geojson.append(coordinates);
            // The last point closes the coordinates array and takes no trailing comma. Every other
            // point is followed by a comma.
            if (i == this.getTrackPointList().size() - 1) {
                geojson.append("]\n\t");
                speed.append(String.format(Locale.US, "%f", point.getSpeed()));
            } else {
                geojson.append(",\n\t\t");
                speed.append(String.format(Locale.US, "%f,", point.getSpeed()));
            }
        }
        // Close the coordinates array when there were no points to close it
        if (mTrackPointList.isEmpty()) {
            geojson.append("]\n\t");
        }

        // Escape the name so it cannot break out of its JSON string
        String name = mName == null ? null : mName.replace("\\", "\\\\").replace("\"", "\\\"");

        // The id is written inside quotes, so TrackID is a JSON string rather than a number.
        geojson.append(String.format(Locale.US, "},\n\t\"properties\": {" +
                        "\n\t\t\"Name\": \"%s\"," +
                        "\n\t\t\"TrackID\": \"%d\", " +
                        "\n\t\t\"SpeedPoints\": [%s]" +
                        "\n\t}\n}",
                name,
                this.getId(),
                speed.toString()));

       return geojson.toString();
    }
}
