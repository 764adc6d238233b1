package com.elnevia.util;

import java.util.Arrays;

public class BinarySearchUtil {
    /**
     * Returns the index of the searched value, or the index of the largest element below it
     * when the value is not in the array.
     *
     * @param array sorted array of strips
     * @param searchvalue value to look up
     *
     * @return index of the value or of its floor element
     */
    public static final int getFloorIndex(long[] array, long searchvalue) {
        int index = Arrays.binarySearch(array, searchvalue);
        if (index >= 0) {
            return index;
        }
        // binarySearch returns -(insertion point) - 1, so the floor is the insertion point minus
        // 1. For {10, 20, 30}, searching 25 gives -3, so the floor is 1.
        int floorIndex = -index -2;
        // A value below the first element has no floor.
        if (floorIndex == -1) {
            throw new RuntimeException();
        }
        return floorIndex;
    }
}
