/*
 * Maps a latitude and longitude to a city by asking a disk-based k-d tree for the nearest entry's
 * index, then reading that index's names and two-letter country code from two streams of
 * fixed-width records. The constructor supplies the tree file and the countries stream, and
 * loadNames supplies the cities stream; nearestTo needs both. Each lookup resets both streams to
 * their marked start and skips forward, so the streams must support mark and reset, and their
 * positions are shared by every call.
 */
package com.elnevia.dym.reversegeocode;


import com.elnevia.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class ReverseGeocoder {
    private final DiskBasedKDTree tree;
    private long[] namesIndexes;
    private InputStream countriesAIS;
    private InputStream citiesAIS;

    public ReverseGeocoder(RandomAccessFile treeBinary, InputStream countries) throws IOException, ClassNotFoundException {

        long time = System.nanoTime();

        tree = new DiskBasedKDTree(treeBinary);

        long time2 = System.nanoTime();
        System.out.println(String.format("%.1f ms:\tDeserialising KDTree.", (time2 - time) / 1000000d));

        countriesAIS = countries;
        // Marks the stream's start before any read, so each reset in readCountryCodeAt returns to
        // the first record.
        countriesAIS.mark(0);
    }

    public void loadNames(InputStream citiesInput) throws IOException {
        citiesAIS = citiesInput;
        // Same marking as the countries stream; nearestTo reads this stream, so this must be
        // called first.
        citiesAIS.mark(0);
    }

    /**
     * Each line is split on tabs, and its first two fields become the detailed and brief names; a
     * line with no tab throws ArrayIndexOutOfBoundsException.
     */
    private static List<Names> readNames(InputStream input) throws IOException {
        long time = System.nanoTime();
        List<Names> ret = new ArrayList<>();

        BufferedReader br = new BufferedReader(new InputStreamReader(input));
        String line;
        while((line = br.readLine()) != null) {
            String [] sp = line.split("\t");
            ret.add(new Names(sp[0], sp[1]));
        }

        long time2 = System.nanoTime();
        System.out.println(String.format("%.1f ms:\tLoading names.", (time2 - time) / 1000000d));

        return ret;
    }

    /**
     * One trimmed code per line; a blank line is kept as an empty string.
     */
    private static List<String> readCountryCodes(InputStream input) throws IOException {
        long time = System.nanoTime();
        List<String> ret = new ArrayList<>();

        BufferedReader br = new BufferedReader(new InputStreamReader(input));
        String line;
        while((line = br.readLine()) != null) {
            ret.add(line.trim());
        }

        long time2 = System.nanoTime();
        System.out.println(String.format("%.1f ms:\tLoading country codes.", (time2 - time) / 1000000d));

        return ret;
    }

    /**
     * Multiplies the radius by 1, 2, 3… until the tree returns an index; with 1000 m it tries
     * 1000, 2000, then 3000 m. The same index addresses both record streams.
     */
    public City nearestTo(double lat, double lon, int radiusMetres) {
        Integer resultIdx = null;

        // widen the search distance until a city is found
        for(int i = 1; resultIdx == null; i++) {
            resultIdx = tree.nearestTo(new LatLng(lat, lon), radiusMetres * i);
        }
        if(resultIdx != null) {
            Names names =
                readNamesAt(resultIdx);
            String countryCode = readCountryCodeAt(resultIdx);
            // A null from either reader means that reader caught an exception.
            if(names == null || countryCode == null) {
                return null;
            }
            return new City(names.detailed, names.brief, countryCode);
        }
        return null;
    }

    /**
     * Record idx starts at byte idx*3, e.g. idx 5 reads bytes 15 and 16, decoded with the platform
     * default charset. Returns null if reset, skip or read throws.
     */
    private String readCountryCodeAt(int idx) {
        String res = null;
        byte[] buffer = new byte[2];

        try {
            long time = System.currentTimeMillis();

            countriesAIS.reset();

            long time2 = System.currentTimeMillis();
            System.out.println("Reset time: " + (time2 - time) + "ms");

            long skipTime = System.currentTimeMillis();

            // each record is a two letter code followed by a separator
            countriesAIS.skip(idx * 3);

            long skipTime2 = System.currentTimeMillis();

            System.out.println("Skip time: " + (skipTime2 - skipTime) + "ms");

            long readTime = System.currentTimeMillis();

            countriesAIS.read(buffer, 0, buffer.length);
            res = new String(buffer, 0, buffer.length);

            long time3 = System.currentTimeMillis();
            System.out.println("Read time: " + (time3 - readTime) + "ms");

        } catch (Exception e) {
            System.out.println("Line at index " + idx + " read: " + buffer);

            e.printStackTrace();
        }

        return res;
    }

    /**
     * Record idx spans bytes idx*200 to idx*200+199, e.g. idx 3 covers 600–799. Trimming drops the
     * padding, and the text is split on tabs into detailed and brief names. Returns null on any
     * exception, including a record without a tab.
     */
    private Names readNamesAt(int idx) {
        String fullResponse = null;
        byte[] buffer = new byte[200];

        String [] res = null;
        try {
            long time = System.currentTimeMillis();

            citiesAIS.reset();

            long time2 = System.currentTimeMillis();
            System.out.println("Reset time: " + (time2 - time) + "ms");

            long skipTime = System.currentTimeMillis();

            // names are stored in fixed-size records of 200 bytes
            citiesAIS.skip(idx * 200);

            long skipTime2 = System.currentTimeMillis();

            System.out.println("Skip time: " + (skipTime2 - skipTime) + "ms");

            long readTime = System.currentTimeMillis();

            citiesAIS.read(buffer, 0, buffer.length);
            fullResponse = new String(buffer, 0, buffer.length);

            long readTime2 = System.currentTimeMillis();
            System.out.println("Read time: " + (readTime2 - readTime) + "ms");

            buffer = null;

            res = fullResponse.trim().split("\t");

            return new Names(res[0], res[1]);
        } catch (Exception e) {
            System.out.println("Line at index " + idx + " read: " + buffer);

            e.printStackTrace();
            return null;
        }
    }

    public static class Names{
        public final String detailed;
        public final String brief;

        public Names(String detailed, String brief) {
            this.detailed = detailed;
            this.brief = brief;
        }
    }
}
