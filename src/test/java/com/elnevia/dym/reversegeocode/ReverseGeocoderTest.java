/*
 * Tests reverse geocoding in two ways. The first uses the shipped k-d tree with the name streams
 * to name the nearest city. The second builds a tree in memory from five points, and each point
 * must be its own nearest match.
 */
package com.elnevia.dym.reversegeocode;

import com.elnevia.LatLng;
import com.elnevia.dym.offline.PrecomputeKD.IdLatLng;

import org.junit.Test;

import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class ReverseGeocoderTest {

    @Test
    public void nearestToNamesTheNearestCityOnPlainStreams() throws Exception {
        ReverseGeocoder geocoder = new ReverseGeocoder(new RandomAccessFile("desktop/kdtree.data", "r"),
                getClass().getResourceAsStream("/countries10000.txt"));
        geocoder.loadNames(getClass().getResourceAsStream("/cities10000.en.txt"));
        City drammen = geocoder.nearestTo(59.75, 10.21, 1000);
        assertEquals("Drammen", drammen.briefName);
        assertEquals("NO", drammen.cc);
        City stromstad = geocoder.nearestTo(58.90, 11.10, 1000);
        assertEquals("Stromstad, Vastra Gotaland, Sweden", stromstad.detailedName);
        assertEquals("SE", stromstad.cc);
    }

    @Test
    public void treeOfFivePointsFindsEachPoint() {
        // The last point lies far south of the four points near Oslo.
        List<IdLatLng> points = Arrays.asList(new IdLatLng(0, 59.91, 10.74), new IdLatLng(1, 59.74, 10.20),
                new IdLatLng(2, 59.43, 10.66), new IdLatLng(3, 60.17, 10.26), new IdLatLng(4, -33.9, 18.4));
        // invoke returns the tree together with the input reordered as the tree stores it. The
        // index from nearestTo refers to that reordered list, not to points.
        CreateKDTree.KDTreeAndReorderedInput<IdLatLng> kd = new CreateKDTree<>(points).invoke();
        for (IdLatLng p : points) {
            Integer found = kd.tree.nearestTo(new LatLng(p.lat, p.lng), 1000);
            assertEquals(p.id, kd.reordered.get(found).id);
        }
    }
}
