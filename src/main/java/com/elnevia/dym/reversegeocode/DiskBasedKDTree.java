/*
 * Answers nearest-point queries against the data PrecomputeKD writes, holding only the header and
 * thresholds in memory and reading each visited leaf's coordinates from disk. nearestTo converts
 * the query to the same fixed-point coordinates and runs a ProbeNearest, whose pruned descent
 * matches KDTree's, so the answer is an index in the tree order kdtreeids.txt follows. Each probe
 * moves the shared file pointer.
 */
package com.elnevia.dym.reversegeocode;

import com.elnevia.LatLng;
import com.elnevia.dym.geo.GeoMath;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DiskBasedKDTree {

    public static class Point {

        final int x, y, z;

        public Point(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public int get(int dim) {
            dim = dim % 3;
            if (dim == 0) {
                return x;
            } else if (dim == 1) {
                return y;
            } else {
                return z;
            }
        }

        @Override
        public String toString() {
            return "(" + x + "," + y + "," + z + ")";
        }
    }

    static final double FIXED_POINT_SCALE_FACTOR = 5.3687091175E08;

    /**
     * Converts degrees to a point on the unit sphere, x and y in the equatorial plane and z along
     * the polar axis, scaled and truncated toward zero; it must match KDTree.fromLatLng, which
     * built the stored coordinates.
     */
    public static Point fromLatLng(LatLng pt) {
        double lat = Math.toRadians(pt.getLat());
        double lng = Math.toRadians(pt.getLng());
        double cosLat = Math.cos(lat);
        double sinLat = Math.sin(lat);
        double cosLng = Math.cos(lng);
        double sinLng = Math.sin(lng);
        return new Point((int) (FIXED_POINT_SCALE_FACTOR * cosLat * cosLng),
                (int) (FIXED_POINT_SCALE_FACTOR * cosLat * sinLng),
                (int) (FIXED_POINT_SCALE_FACTOR * sinLat)
        );
    }

    final int[] thresholds;
    final int upperbound;
    final RandomAccessFile kDTreeData;
    final int pointCoordsSize;

    /**
     * Reads the header in the order PrecomputeKD writes it; every read is big-endian, the default
     * for RandomAccessFile and for a wrapped ByteBuffer.
     */
    public DiskBasedKDTree(RandomAccessFile kDTreeData) throws IOException {
        this.kDTreeData = kDTreeData;

        upperbound = kDTreeData.readInt();
        ByteBuffer buf =  ByteBuffer.allocate(4);
        byte[] dst = new byte[4];
        kDTreeData.read(dst);
        buf = ByteBuffer.wrap(dst);

        thresholds = new int[buf.getInt()];
        ((Buffer) buf).clear();
        dst = new byte[4];
        kDTreeData.read(dst);
        buf = ByteBuffer.wrap(dst);
        pointCoordsSize = buf.getInt();

        ((Buffer) buf).clear();
        dst = new byte[4 * thresholds.length];
        kDTreeData.read(dst);
        buf = ByteBuffer.wrap(dst);
        for (int i=0; i < thresholds.length; i++) {
            thresholds[i] = buf.getInt(i*4);
        }
    }

    /**
     * Returns the tree-order index of the closest stored point strictly within radius metres, or
     * null if there is none, and prints the elapsed time to standard out.
     */
    public Integer nearestTo(LatLng center, int radius) {
        long startMillis = System.currentTimeMillis();
        Point pt = fromLatLng(center);
        ProbeNearest pn = new ProbeNearest(pt, radius);
        System.out.println("Found " + center.getLat() + "," + center.getLng() + " ~" + radius + "m in " + (System.currentTimeMillis()-startMillis) + "ms");
        return pn.indexOfBest;
    }

    class ProbeNearest {
        Integer indexOfBest;
        long distSqToBest;
        final long[] targetCoords;

        ProbeNearest(Point pt, int radiusMeters) {
            targetCoords = new long[3];
            targetCoords[0] = pt.x;
            targetCoords[1] = pt.y;
            targetCoords[2] = pt.z;
            indexOfBest = null;

            // Radius over earth radius approximates chord length on the unit sphere, so scaling
            // gives the bound in stored units; a ratio of 0.0001 gives about 53687, squared about
            // 2.9e9.
            final long mFactor = (long) (radiusMeters / GeoMath.RADIUS_EARTH_IN_METRES * FIXED_POINT_SCALE_FACTOR);
            distSqToBest = mFactor*mFactor;
            scanSubtree(0, 0, 0);
        }

        /**
         * A leaf is reached when sz is 1; pointOfs is then its tree-order index, and a leaf past
         * the stored coordinate count is padding and is skipped.
         */
        private void scanSubtree(int depth, int pointOfs, int thresholdOfs){
            int sz = upperbound >> depth;
            if (sz == 1) {
                int ptIndex = pointOfs * 3;
                if (ptIndex >= pointCoordsSize) {
                    return;
                }

                byte[] dst;
                ByteBuffer buf = null;

                try {
                    dst = new byte[12];
                    // skip the three header ints and the thresholds to reach this point's coordinates
                    kDTreeData.seek((thresholds.length + 3 + ptIndex) * 4);
                    kDTreeData.read(dst);
                    buf = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN);
                    buf = ByteBuffer.wrap(dst);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                long dx = buf.getInt(0) - targetCoords[0];
                long dy = buf.getInt(4) - targetCoords[1];
                long dz = buf.getInt(8) - targetCoords[2];
                // Differences reach about 1.07e9, so squares and their sum stay within long; the
                // strict < keeps the first leaf found on a tie.
                long distSq = dx * dx + dy * dy + dz * dz;
                if (distSq < distSqToBest) {
                    indexOfBest = pointOfs;
                    distSqToBest = distSq;
                }


                return;
            }

            int splitDim = depth % 3;
            long split = thresholds[thresholdOfs];
            long splitDist = targetCoords[splitDim] - split;
            long splitDistSq = splitDist * splitDist;
            // Always descend into the side holding the target; cross into the other only if the
            // squared distance to the splitting plane is within the best so far, so a target
            // exactly on the plane enters both.
            if (splitDist < 0 || splitDistSq <= distSqToBest) {
                scanSubtree(depth + 1, pointOfs, thresholdOfs + 1);
            }
            if (splitDist > 0 || splitDistSq <= distSqToBest) {
                scanSubtree(depth + 1, pointOfs + sz / 2, thresholdOfs + sz / 2);
            }
        }
    }
}
