/*
 * Stores tracks and a track point through singleton databases and reads them back by id, checking
 * that double-valued statistics, coordinates, ascent, descent and comments return unchanged. The
 * second test loads a track and stores the loaded copy before reading it again, so those fields
 * must survive a round trip through a loaded entity and not only the first insert.
 */
package galdeto.asign.client.database;

import android.content.Context;

import galdeto.asign.client.entity.tracking.Track;
import galdeto.asign.client.entity.tracking.TrackPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TrackDatabaseTest {

    @Test
    public void statisticsAndPointsReadBackWithTheirFractions() {
        Context context = RuntimeEnvironment.getApplication();
        Track track = new Track();
        track.setName("Walk");
        track.setStartDate(new Date());
        // 1234.5, 3.75 and 1.5 are exact binary fractions, so the checks below can use a delta of
        // 0; a column that dropped the fraction would fail them.
        track.setDistance(1234.5);
        track.setMaxSpeed(3.75);
        track.setAvgSpeed(1.5);
        long trackId = TrackDatabase.getInstance(context).store(track);

        TrackPoint point = new TrackPoint();
        point.setTrackID(trackId);
        point.setTimestamp(System.currentTimeMillis());
        // Nine decimal places need full double precision to meet the 1e-9 tolerance, since a float
        // holds only about seven significant digits.
        point.setLatitude(59.912345678);
        point.setLongitude(10.765432109);
        TrackPointDatabase.getInstance(context).store(point);

        Track read = TrackDatabase.getInstance(context).findById(trackId, BaseDatabase.FilterCriteria.None);
        assertEquals(1234.5, read.getDistance(), 0);
        assertEquals(3.75, read.getMaxSpeed(), 0);
        assertEquals(1.5, read.getAvgSpeed(), 0);
        // get(0) is the one point stored for this track.
        List<TrackPoint> points = TrackPointDatabase.getInstance(context).findByTrackID(trackId);
        assertEquals(59.912345678, points.get(0).getLatitude(), 1e-9);
        assertEquals(10.765432109, points.get(0).getLongitude(), 1e-9);
    }

    @Test
    public void ascentDescentAndCommentsSurviveALoadAndStore() {
        Context context = RuntimeEnvironment.getApplication();
        Track track = new Track();
        track.setName("Climb");
        track.setAscent(120.5);
        track.setDescent(80.25);
        track.setComments("Windy ridge");
        long trackId = TrackDatabase.getInstance(context).store(track);

        Track loaded = TrackDatabase.getInstance(context).findById(trackId, BaseDatabase.FilterCriteria.None);
        // Stores the loaded track unchanged, so any field the load left out would be written back
        // empty.
        TrackDatabase.getInstance(context).store(loaded);

        Track read = TrackDatabase.getInstance(context).findById(trackId, BaseDatabase.FilterCriteria.None);
        assertEquals(120.5, read.getAscent(), 0);
        assertEquals(80.25, read.getDescent(), 0);
        assertEquals("Windy ridge", read.getComments());
    }
}
