/*
 * Tests conversion between coordinates and three-word addresses using the data folder. It covers
 * the folder-based SDK, the stream-based factory with chosen languages, rejection of bad input,
 * and the older loaders. Most cases round-trip a point near Oslo: the words must map back to the
 * same coordinates within 0.0001 degrees, and the coordinates must give the expected words.
 */
package com.elnevia.core;

import com.elnevia.LatLng;
import com.elnevia.W3wLanguageEnum;
import com.elnevia.exception.W3wInvalidParameterException;
import com.elnevia.exception.W3wLanguageNotLoadedException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class W3wConversionTest {
    /**
     * A relative path, so these tests expect to run from the project root.
     */
    static final String DATA = "desktop/w3w-data/";
    static final double LAT = 59.9133, LNG = 10.7389;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static InputStream in(String name) throws IOException {
        return new FileInputStream(DATA + name);
    }

    @Test
    public void folderSdkConvertsBothWays() throws Exception {
        W3wSDK sdk = new W3wSDK(DATA);
        W3wPosition p = sdk.convertPositionToW3W(W3wLanguageEnum.ENGLISH, LAT, LNG);
        assertEquals("index.home.raft", p.getW3W());
        W3wPosition back = sdk.convertW3WToPosition(new String[]{"index", "home", "raft"});
        assertEquals(LAT, back.getLat(), 0.0001);
        assertEquals(LNG, back.getLng(), 0.0001);
        // words are found whatever their case
        assertEquals(back.getLat(), sdk.convertW3WToPosition(new String[]{"Index", "HOME", "raft"}).getLat(), 0);
        // An unknown word gives null rather than an exception.
        assertNull(sdk.convertW3WToPosition(new String[]{"index", "home", "nosuchword"}));
        // far from Oslo: Sydney has land words, Paris sea words (numbers past 25000^3)
        for (double[] far : new double[][]{{-33.8568, 151.2153, 0}, {48.8584, 2.2945, 1}}) {
            W3wPosition there = sdk.convertPositionToW3W(W3wLanguageEnum.ENGLISH, far[0], far[1]);
            // far[2] is 1 only for the point expected on a sea square. Both points must also map
            // back to the same words.
            assertEquals(far[2] == 1, there.isSea());
            W3wPosition square = sdk.convertW3WToPosition(there.getW3W().split("[.]"));
            assertEquals(far[0], square.getLat(), 0.0001);
            assertEquals(far[1], square.getLng(), 0.0001);
            assertEquals(there.getW3W(), sdk.convertPositionToW3W(W3wLanguageEnum.ENGLISH, square.getLat(), square.getLng()).getW3W());
        }

        // convertW3WToPosition is given no language, so the Portuguese words alone must lead back
        // to the same latitude.
        W3wPosition pt = sdk.convertPositionToW3W(W3wLanguageEnum.PORTUGUESE, LAT, LNG);
        assertEquals(LAT, sdk.convertW3WToPosition(pt.getW3W().split("[.]")).getLat(), 0.0001);
        // Latitude 91 lies outside -90 to 90 and must be rejected.
        try {
            sdk.convertPositionToW3W(W3wLanguageEnum.ENGLISH, 91, LNG);
            fail();
        } catch (W3wInvalidParameterException expected) {
        }
    }

    @Test
    public void factorySdkConvertsBothWaysAndReportsMissingLanguages() throws Exception {
        // The factory takes the master, bucket and English word streams, and languages come only
        // from the add calls, so Swedish needs its own word list and block file.
        W3wSDK sdk = new W3wSDKFactory(in("att/master.w3w"), in("att/ybuckets.dat"), in("words/en.words"))
                .addEnglish().add(W3wLanguageEnum.SWEDISH, in("words/sv.words"), in("att/sv.blocks")).build();
        W3wPosition sv = sdk.convertPositionToW3W(W3wLanguageEnum.SWEDISH, LAT, LNG);
        W3wPosition back = sdk.convertW3WToPosition(sv.getW3W().split("[.]"));
        assertEquals(LAT, back.getLat(), 0.0001);
        assertEquals("index.home.raft", sdk.convertPositionToW3W(W3wLanguageEnum.ENGLISH, LAT, LNG).getW3W());
        try {
            // German was never added, so asking for it is an error.
            sdk.convertPositionToW3W(W3wLanguageEnum.GERMAN, LAT, LNG);
            fail();
        } catch (W3wLanguageNotLoadedException expected) {
        }
        // With no add call at all, the build itself fails with an invalid-parameter error.
        try {
            new W3wSDKFactory(in("att/master.w3w"), in("att/ybuckets.dat"), in("words/en.words")).build();
            fail();
        } catch (W3wInvalidParameterException expected) {
        }
    }

    /**
     * Feeds 100 zero bytes as the bucket stream; the build must end with EOFException, and the
     * timeout fails the test if reading loops instead.
     */
    @Test(timeout = 30000)
    public void cutShortBucketLengthsFailTheBuildInsteadOfHanging() throws Exception {
        InputStream cut = new java.io.ByteArrayInputStream(new byte[100]);
        try {
            new W3wSDKFactory(in("att/master.w3w"), cut, in("words/en.words")).addEnglish().build();
            fail();
        } catch (java.io.EOFException expected) {
        }
    }

    @Test
    public void firstAddressOfABandIsNotTheFirstOfTheBandBelow() throws Exception {
        W3wSDK sdk = new W3wSDK(DATA);
        // Numbers 0,0,0 and 2500,0,0 must decode to longitudes that differ by more than 0.000001.
        W3wPosition origin = sdk.convertW3WNumbersToPosition(W3wLanguageEnum.ENGLISH, new int[]{0, 0, 0}, false);
        W3wPosition band1 = sdk.convertW3WNumbersToPosition(W3wLanguageEnum.ENGLISH, new int[]{2500, 0, 0}, false);
        assertNotEquals(origin.getLng(), band1.getLng(), 0.000001);
    }

    @Test
    public void deprecatedLoadersConvertBothWays() throws Exception {
        // Both older loaders must give the same English words, and for Portuguese the same words
        // as W3wSDK.
        W3wEngine android = new W3wAndroidLoader(in("att/master.w3w"), in("att/ybuckets.dat"), in("words/en.words")).loadEnglish();
        assertArrayEquals(new String[]{"index", "home", "raft"}, android.convertLatLngToW3W(LAT, LNG));
        String[] pt = new W3wAndroidLoader(in("att/master.w3w"), in("att/ybuckets.dat"), in("words/en.words"))
                .load(W3wLanguageEnum.PORTUGUESE, in("words/pt.words"), 0, in("att/pt.blocks")).convertLatLngToW3W(LAT, LNG);
        assertEquals(new W3wSDK(DATA).convertPositionToW3W(W3wLanguageEnum.PORTUGUESE, LAT, LNG).getW3W(), String.join(".", pt));

        // W3wLoader reads its word lists as plain text: write them from the encoded ones
        W3wSDK sdk = new W3wSDK(DATA);
        File folder = tmp.newFolder();
        new File(folder, "words").mkdir();
        new File(folder, "att").mkdir();
        for (String f : new String[]{"master.w3w", "ybuckets.dat"}) {
            java.nio.file.Files.copy(new File(DATA + "att/" + f).toPath(), new File(folder, "att/" + f).toPath());
        }
        try (PrintStream out = new PrintStream(new File(folder, "words/en.words"), "UTF-8")) {
            // Writes the words at indexes 0 through 40000, one per line, in index order.
            for (int i = 0; i < 40001; i++) {
                out.println(sdk.getGlobalWordList().getWord(W3wLanguageEnum.ENGLISH, i));
            }
        }
        W3wEngine engine = new W3wLoader(folder.getPath()).load(W3wLanguageEnum.ENGLISH);
        assertArrayEquals(new String[]{"index", "home", "raft"}, engine.convertLatLngToW3W(LAT, LNG));
        LatLng ll = engine.convertW3WToLatLng("index.home.raft");
        assertEquals(LAT, ll.getLat(), 0.0001);
        assertEquals(LNG, ll.getLng(), 0.0001);
        // The plain-text loader also returns null for an unknown word.
        assertNull(engine.convertW3WToLatLng("index.home.nosuchword"));
    }
}
