/*
 * Holds a kd-tree built by CreateKDTree entirely in memory: preorder split thresholds and the real
 * points' coordinates flattened in tree order. nearestTo maps a LatLng onto the scaled unit sphere
 * and lets a ProbeNearest descend, pruning subtrees whose splitting plane lies farther than the
 * best match so far. PrecomputeKD writes these arrays for DiskBasedKDTree.
 */
package com.elnevia.dym.reversegeocode;

import com.elnevia.LatLng;
import com.elnevia.dym.geo.GeoMath;

import java.io.Serializable;
import java.util.List;

public class KDTree implements Serializable {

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

    /**
     * Scales unit-sphere components, which lie in [-1, 1], to ints; the factor is below
     * Integer.MAX_VALUE, so no coordinate overflows.
     */
    static final double FIXED_POINT_SCALE_FACTOR = 5.3687091175E08;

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

    /**
     * Indexed in preorder: a node's left subtree starts one entry after it and its right subtree
     * sz / 2 entries after it, where sz is that node's point count.
     */
    public final int[] thresholds;
    /**
     * x, y and z of point i sit at 3i, 3i + 1 and 3i + 2; padding points from CreateKDTree are not
     * stored, so the length may be less than 3 * upperbound.
     */
    public final int[] pointCoords;
    public final int upperbound;

    public KDTree(int upperbound, int[] thresholds, List<Point> sortedPoints) {
        this.upperbound = upperbound;
        this.thresholds = thresholds;
        this.pointCoords = new int[3 * sortedPoints.size()];
        for (int i = 0; i < sortedPoints.size(); ++i) {
            this.pointCoords[i * 3] = sortedPoints.get(i).x;
            this.pointCoords[i * 3 + 1] = sortedPoints.get(i).y;
            this.pointCoords[i * 3 + 2] = sortedPoints.get(i).z;
        }
    }

    public Integer nearestTo(LatLng center, int radius) {
        Point pt = fromLatLng(center);
        ProbeNearest pn = new ProbeNearest(pt, radius);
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

            // Starting the best distance at the radius in stored units makes the probe return null
            // when nothing lies strictly inside it.
            final long mFactor = (long) (radiusMeters / GeoMath.RADIUS_EARTH_IN_METRES * FIXED_POINT_SCALE_FACTOR);
            distSqToBest = mFactor * mFactor;
            scanSubtree(0, 0, 0);
        }

        private void scanSubtree(int depth, int pointOfs, int thresholdOfs) {
            int sz = upperbound >> depth;
            if (sz == 1) {
                int ptIndex = pointOfs * 3;
                if (ptIndex >= pointCoords.length) {
                    return;
                }
                long dx = pointCoords[ptIndex] - targetCoords[0];
                long dy = pointCoords[ptIndex + 1] - targetCoords[1];
                long dz = pointCoords[ptIndex + 2] - targetCoords[2];
                // Coordinates are widened to long before subtracting, so squares near 1.15e18 and
                // their sum do not overflow.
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
            if (splitDist < 0 || splitDistSq <= distSqToBest) {
                scanSubtree(depth + 1, pointOfs, thresholdOfs + 1);
            }
            if (splitDist > 0 || splitDistSq <= distSqToBest) {
                // The right child's threshold index advances by sz / 2 because the node itself and
                // the left subtree's sz / 2 - 1 thresholds come before it.
                scanSubtree(depth + 1, pointOfs + sz / 2, thresholdOfs + sz / 2);
            }
        }
    }
}
