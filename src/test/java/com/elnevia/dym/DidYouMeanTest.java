/*
 * Tests the typo-suggestion engine directly and through its desktop programs. The direct case
 * builds a DidYouMean from the data files. The other cases run the command-line app with an
 * argument or a typed line, and the GUI app. The GUI and standard-setup cases run this class's own
 * main in a child JVM started in the desktop folder, then check the line it prints.
 */
package com.elnevia.dym;

import com.elnevia.DesktopRun;
import com.elnevia.W3wLanguageEnum;
import com.elnevia.core.W3wSDK;

import org.junit.Test;

import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.List;

import javax.swing.table.TableModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class DidYouMeanTest {

    @Test
    public void suggestionsAreScoredWithDistanceAndNearestCity() throws Exception {
        W3wSDK sdk = new W3wSDK("desktop/w3w-data");
        // Built from the word list, the related numbers, the k-d tree file and the country list;
        // city names load separately.
        DidYouMean dym = new DidYouMean(DYMSettings.standardSettings(), sdk, W3wLanguageEnum.ENGLISH, sdk.getGlobalWordList(),
                ConstructTestDYM.loadRelatedNos(W3wLanguageEnum.ENGLISH), new RandomAccessFile("desktop/kdtree.data", "r"),
                getClass().getResourceAsStream("/countries10000.txt"));
        dym.loadCityNames(getClass().getResourceAsStream("/cities10000.en.txt"));
        // The current location is what each suggestion's reported distance is measured from.
        dym.setCurrentLocation(59.9133, 10.7389);
        List<? extends IDYMSuggestion> s = dym.suggestionsFor(new String[]{"index", "hmoe", "raft"});
        assertEquals(20, s.size());
        assertEquals("index.home.raft", String.join(".", s.get(0).getWords()));
        // getDUser is in metres, since main divides it by 1000 to print km, so this requires under
        // 100 m.
        assertTrue(s.get(0).getDUser() < 100);
        assertEquals("Oslo", s.get(0).getNearestCity().briefName);
        // Suggestions must come back in ascending score order.
        for (int i = 1; i < s.size(); i++) {
            assertTrue(s.get(i - 1).getScore() <= s.get(i).getScore());
        }
    }

    @Test
    public void commandLineAppPrintsSuggestionsForItsArgument() throws Exception {
        String out = DesktopRun.run(DesktopRun.DESKTOP, "", CmdLineDYMApp.class.getName(), "index.hmoe.raft");
        // Only the last Suggestions block is checked, so earlier output does not matter.
        String last = out.substring(out.lastIndexOf("Suggestions:"));
        assertTrue(out, last.contains("\tindex.home.raft, 0km, nr. Oslo, Oslo, Norway"));
    }

    @Test
    public void commandLineAppPromptsAndAnswers() throws Exception {
        // No argument is given, so the typo arrives on standard input after the prompt.
        String out = DesktopRun.run(DesktopRun.DESKTOP, "index.home.rafr\n", CmdLineDYMApp.class.getName());
        String answer = out.substring(out.indexOf("w3w: "));
        assertTrue(out, answer.contains("\tindex.home.raft, 0km, nr. Oslo, Oslo, Norway"));
    }

    @Test
    public void guiListsSuggestions() throws Exception {
        String out = DesktopRun.run(DesktopRun.DESKTOP, "", DidYouMeanTest.class.getName());
        assertTrue(out, out.contains("rows 20, nr. Oslo, Oslo, Norway"));
    }

    @Test
    public void standardTestingDidYouMeanSuggestsAroundItsHome() throws Exception {
        String out = DesktopRun.run(DesktopRun.DESKTOP, "", DidYouMeanTest.class.getName(), "standard");
        assertTrue(out, out.contains("first index.home.raft, 0km"));
    }

    /**
     * Prints the first suggestion of ConstructTestDYM's DidYouMean, or builds the window's contents
     * without showing them and prints the suggestion table.
     */
    public static void main(String[] args) throws Exception {
        // Any argument selects the standard testing setup and prints the first suggestion with its
        // distance rounded to whole km.
        if (args.length > 0) {
            IDYMSuggestion first = ConstructTestDYM.standardTestingDidYouMean(W3wLanguageEnum.ENGLISH)
                    .suggestionsFor(new String[]{"index", "home", "rafr"}).get(0);
            System.out.println(String.format("first %s, %.0fkm", String.join(".", first.getWords()), first.getDUser() / 1000));
            return;
        }
        DYMGuiApp app = new DYMGuiApp();
        app.afterShow();
        // The table is read through reflection from DYMGuiApp's private field, and column 3 of the
        // first row must name the nearest place.
        Field f = DYMGuiApp.class.getDeclaredField("outputTable");
        f.setAccessible(true);
        TableModel table = ((javax.swing.JTable) f.get(app)).getModel();
        assertNotNull(table);
        System.out.println("rows " + table.getRowCount() + ", nr. " + table.getValueAt(0, 3));
    }
}
