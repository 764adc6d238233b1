/*
 * Runs the offline data tools in child JVMs inside temporary folders and checks the files they
 * write. The word extractor is checked against the word list it reads. The k-d tree precomputer is
 * checked through DiskBasedKDTree, which must find every input point again.
 */
package com.elnevia.dym.offline;

import com.elnevia.DesktopRun;
import com.elnevia.LatLng;
import com.elnevia.W3wLanguageEnum;
import com.elnevia.dym.reversegeocode.DiskBasedKDTree;
import com.elnevia.words.GlobalWordList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class OfflineToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void extractWordsWritesTheWordList() throws Exception {
        File dir = tmp.newFolder();
        File en = new File(dir, "w3w-data/words/en.words");
        en.getParentFile().mkdirs();
        Files.copy(new File(DesktopRun.DESKTOP, "w3w-data/words/en.words").toPath(), en.toPath());
        // The temporary folder is the tool's working directory, so the tool reads the copied word
        // file and writes words.txt there.
        DesktopRun.run(dir, "", ExtractWords.class.getName());
        List<String> lines = Files.readAllLines(new File(dir, "words.txt").toPath());
        GlobalWordList wl = new GlobalWordList(true);
        wl.addLanguage(en.getPath(), W3wLanguageEnum.ENGLISH);
        assertEquals(40000, lines.size());
        // Line n of words.txt must hold word n; this is checked at index 556.
        assertEquals(wl.getWord(W3wLanguageEnum.ENGLISH, 556), lines.get(556));
    }

    @Test
    public void precomputedTreeIsReadByDiskBasedKDTree() throws Exception {
        File dir = tmp.newFolder();
        Files.copy(new File(DesktopRun.DESKTOP, "idlatlng.txt").toPath(), new File(dir, "idlatlng.txt").toPath());
        DesktopRun.run(dir, "", PrecomputeKD.class.getName());
        DiskBasedKDTree tree = new DiskBasedKDTree(new RandomAccessFile(new File(dir, "kdtree.data"), "r"));
        List<String> ids = Files.readAllLines(new File(dir, "kdtreeids.txt").toPath());
        for (String line : Files.readAllLines(new File(dir, "idlatlng.txt").toPath())) {
            String[] p = line.split(",");
            // Each input line is id,lat,lng; the tree returns a position in kdtreeids.txt, and
            // that line must hold the point's id.
            Integer found = tree.nearestTo(new LatLng(Double.parseDouble(p[1]), Double.parseDouble(p[2])), 1000);
            assertEquals(p[0], ids.get(found));
        }
    }
}
