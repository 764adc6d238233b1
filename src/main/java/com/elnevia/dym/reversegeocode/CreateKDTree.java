/*
 * Builds a balanced three-dimensional kd-tree over points on the scaled unit sphere: the
 * constructor pads the input to a power of two, and invoke sorts it recursively into tree order,
 * fills the split thresholds and returns the KDTree with the input list in that same order.
 */
package com.elnevia.dym.reversegeocode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CreateKDTree<T extends HasLatLng> {

    public static class KDTreeAndReorderedInput<T extends HasLatLng> {

        public final KDTree tree;
        public final List<T> reordered;

        public KDTreeAndReorderedInput(KDTree tree, List<T> reordered) {
            this.tree = tree;
            this.reordered = reordered;
        }
    }

    private final List<T> input;
    private final int[] thresholds;
    private final List<PointAndID> pointsWithID;
    private final List<Comparator<PointAndID>> sorters;

    /**
     * upperbound is the smallest power of two at least input.size(), and bits its exponent; 5
     * inputs give 8 and 3, while 0 or 1 input gives 1 and 0.
     */
    private int upperbound, bits;
    /**
     * Padding coordinate; it exceeds every real coordinate, whose magnitude is at most the
     * fixed-point scale, so padding sorts after real points on each axis.
     */
    static final int BIG = Integer.MAX_VALUE;

    public CreateKDTree(List<T> input) {
        this.input = input;
        bits = 0;
        upperbound = 1;
        while (upperbound < input.size()) {
            ++bits;
            upperbound *= 2;
        }
        thresholds = new int[upperbound];

        pointsWithID = new ArrayList<>(upperbound);
        for (int i = 0; i < input.size(); ++i) {
            pointsWithID.add(new PointAndID(KDTree.fromLatLng(input.get(i).getLatLng()), i));
        }
        // pad up to a power of two with points that sort to the end
        for (int i = input.size(); i < upperbound; ++i) {
            pointsWithID.add(new PointAndID(new KDTree.Point(BIG, BIG, BIG), i));
        }

        sorters = Arrays.asList(new SortByX(), new SortByY(), new SortByZ());

    }

    static class PointAndID {

        final int ID;
        final KDTree.Point pt;

        PointAndID(KDTree.Point pt, int ID) {
            this.ID = ID;
            this.pt = pt;
        }

        @Override
        public String toString() {
            return Integer.toString(ID) + ":" + pt.toString();
        }
    }

    static class SortByX implements Comparator<PointAndID> {

        @Override
        public int compare(PointAndID a, PointAndID b) {
            return Double.compare(a.pt.x, b.pt.x);
        }
    }

    static class SortByY implements Comparator<PointAndID> {

        @Override
        public int compare(PointAndID a, PointAndID b) {
            return Double.compare(a.pt.y, b.pt.y);
        }
    }

    static class SortByZ implements Comparator<PointAndID> {

        @Override
        public int compare(PointAndID a, PointAndID b) {
            return Double.compare(a.pt.z, b.pt.z);
        }
    }

    /**
     * Sorts the sz = upperbound >> depth points at pointOfs along axis depth % 3 and stores splits
     * in preorder: node at thresholdOfs, left subtree from thresholdOfs + 1, right from
     * thresholdOfs + sz / 2. For upperbound 8 nodes fill entries 0 to 6, leaving entry 7
     * unwritten.
     */
    private void sortSubtree(int depth, int thresholdOfs, int pointOfs) {
        int sz = upperbound >> depth;
        if (sz == 1) {
            return;
        }

        int dim = depth % 3;
        Comparator<PointAndID> sortBy = sorters.get(dim);

        Collections.sort(pointsWithID.subList(pointOfs, pointOfs + sz), sortBy);

        // split at the median of this subtree along the current dimension
        int nextPointOfs = pointOfs + sz / 2;
        // The threshold is the mean of the two values around the median, summed as long because a
        // padding value plus a real one overflows int; values 100 and 300 give 200.
        thresholds[thresholdOfs] = (int) (((long) pointsWithID.get(nextPointOfs - 1).pt.get(dim) +
                pointsWithID.get(nextPointOfs).pt.get(dim)) / 2);
        sortSubtree(depth + 1, thresholdOfs + 1, pointOfs);
        sortSubtree(depth + 1, thresholdOfs + sz / 2, nextPointOfs);
    }

    public KDTreeAndReorderedInput<T> invoke() {
        sortSubtree(0, 0, 0);

        List<T> reordered = new ArrayList<>(input.size());
        // Padding points sort to the end of every range they fall in and never reach a left half,
        // so the first input.size() entries are exactly the real points.
        for (PointAndID pt : pointsWithID.subList(0, input.size())) {
            reordered.add(input.get(pt.ID));
        }

        List<KDTree.Point> sortedPoints = new ArrayList<>(input.size());
        for (PointAndID pt : pointsWithID.subList(0, input.size())) {
            sortedPoints.add(pt.pt);
        }

        KDTree result = new KDTree(upperbound, thresholds, sortedPoints);

        return new KDTreeAndReorderedInput<>(result, reordered);
    }
}
