/*
 * Reports JVM heap figures from Runtime, in units of 1048576 bytes.
 */
package galdeto.asign.client.util;

public class MemoryHelper {

    public static double totalHeapMegabytes() {
        long totalHeap = Runtime.getRuntime().maxMemory();
        return totalHeap/(double)(1024*1024);
    }

    public static double availableHeapMegabytes() {
        Runtime runtime = Runtime.getRuntime();
        // Subtracts the heap already reserved from the limit, so free space inside the reserved
        // heap is not counted.
        long availableHeap = runtime.maxMemory() - runtime.totalMemory();
        return availableHeap/(double)(1024*1024);
    }

    public static double usedHeapMegabytes() {
        long usedHeap = Runtime.getRuntime().totalMemory();
        return usedHeap/(double)(1024*1024);
    }

}
