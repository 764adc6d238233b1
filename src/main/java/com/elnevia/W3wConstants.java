package com.elnevia;

/**
 * Values used in the library.
 *
 */
public class W3wConstants {

    public static String SDK_VERSION = "1.0";
    public static String UTF_ENCODING = "UTF-8";

    /**
     * Number of blocks, one per entry of the block order BlockOrderLoader reads.
     */
    public static final int NUMBER_OF_BLOCKS = 627;
    /**
     * Matches the bucket count YBucketLengthLoader reads.
     */
    public static final int NUMBER_OF_Y = 4320;
    public static final int NUMBER_OF_STRIPS = 233388;
}
