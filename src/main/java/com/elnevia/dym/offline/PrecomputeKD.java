/*
 * Runs offline: each line of idlatlng.txt becomes an IdLatLng, CreateKDTree sorts them into tree
 * order, and the tree's arrays and the reordered ids are written out. Both outputs share one
 * order, so the leaf index a tree query returns is the zero-based line in kdtreeids.txt holding
 * that point's id.
 */
package com.elnevia.dym.offline;

import com.elnevia.LatLng;
import com.elnevia.dym.reversegeocode.CreateKDTree;
import com.elnevia.dym.reversegeocode.HasLatLng;
import com.elnevia.dym.reversegeocode.KDTree;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads "id,lat,lng" lines, builds the kd-tree and writes it as big-endian ints in the layout
 * DiskBasedKDTree reads, and the ids in tree order, one a line, for the city and country files.
 */
public class PrecomputeKD {

    /**
     * Keeps the input id beside its coordinates so the id survives CreateKDTree's reordering;
     * getLatLng builds a fresh LatLng on each call.
     */
    public static class IdLatLng implements HasLatLng {
        public final int id;
        public final double lat;
        public final double lng;

        public IdLatLng(int id, double lat, double lng) {
            this.id = id;
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        public double getLat() {
            return lat;
        }

        @Override
        public double getLng() {
            return lng;
        }

        @Override
        public LatLng getLatLng() {
            return new LatLng(lat, lng);
        }
    }

    public static void main(String[] args) throws IOException {

        List<IdLatLng> points = new ArrayList<>();

        FileInputStream fis = new FileInputStream("idlatlng.txt");
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        String sp;
        while ((sp = br.readLine()) != null) {
            // A line with fewer than three comma-separated fields, a blank line or non-numeric
            // text throws and ends the run.
            String[] split = sp.split(",");
            points.add(new IdLatLng(Integer.parseInt(split[0]),
                    Double.parseDouble(split[1]),
                    Double.parseDouble(split[2])));
        }

        CreateKDTree.KDTreeAndReorderedInput<IdLatLng> result = new CreateKDTree<>(points).invoke();
        KDTree tree = result.tree;

        FileOutputStream fos = new FileOutputStream("kdtree.data");
        PrintStream fos2 = new PrintStream("kdtreeids.txt");


        // Layout: upperbound, thresholds count, coordinate count (three per real point), then
        // every threshold.
        ByteBuffer buf = ByteBuffer.allocate((tree.thresholds.length + 3) * 4).order(ByteOrder.BIG_ENDIAN);
        // Then x,y,z triples in tree order, not file order.
        ByteBuffer buf2 = ByteBuffer.allocate(tree.pointCoords.length * 4).order(ByteOrder.BIG_ENDIAN);

        buf.putInt(tree.upperbound);
        buf.putInt(tree.thresholds.length);
        // thresholds.length equals upperbound, a power of two, while the coordinate count is three
        // times the number of input lines, because padding points are not stored.
        buf.putInt(tree.pointCoords.length);

        for (int i : tree.thresholds) {
            buf.putInt(i);
        }

        for (int i : tree.pointCoords) {
            buf2.putInt(i);
        }

        // The header block is written first so the coordinates begin right after it, at byte
        // (thresholds.length + 3) * 4, the offset DiskBasedKDTree seeks from.
        fos.write(buf.array());
        fos.write(buf2.array());
        for (IdLatLng point : result.reordered) {
            fos2.println(point.id);
        }

        fos.close();
        fos2.close();

    }
}
