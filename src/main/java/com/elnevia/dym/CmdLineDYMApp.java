/*
 * Command-line harness that builds an English DidYouMean suggester from files under the working
 * directory and prints suggestions for three-word inputs. It first runs a fixed query 100 times,
 * clearing the cache before each pass. Then it either handles one dot-separated address from the
 * first argument and exits, or reads addresses from standard input without end, rebuilding the
 * suggester for each one. The open kd-tree file and resource streams are kept in static fields so
 * that each rebuild can close the previous ones.
 */
package com.elnevia.dym;

import com.elnevia.W3wLanguageEnum;
import com.elnevia.core.W3wPosition;
import com.elnevia.core.W3wSDK;
import com.elnevia.dym.reversegeocode.City;
import com.elnevia.words.GlobalWordList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Scanner;

/**
 * Test app for DYM.
 * 
 */
public class CmdLineDYMApp {
    /**
     * These hold the handles from the latest build, and closePrevious closes them before new ones
     * are opened.
     */
    private static RandomAccessFile kdTreeFile;
    private static InputStream countriesStream;
    private static InputStream citiesStream;

    /**
     * Paths are built under the working directory.
     */
    public static void main(String[] args) throws IOException, InterruptedException, URISyntaxException, ClassNotFoundException {

        int[] relatedNos = ConstructTestDYM.loadRelatedNos(W3wLanguageEnum.ENGLISH);

        W3wSDK engine = new W3wSDK((System.getProperty("user.dir")) + File.separator + "w3w-data");

        String w = (System.getProperty("user.dir")) + File.separator + "w3w-data" + File.separator + "words" + File.separator;

        // A separate English-only word list for the suggester, apart from the SDK's own list that
        // holds every language.
        GlobalWordList wordList = new GlobalWordList(false);
        wordList.addLanguage(w + "en.words", W3wLanguageEnum.ENGLISH);

        DidYouMean dym = loadSettingsAndCreateDYM(relatedNos, engine, wordList, W3wLanguageEnum.ENGLISH);

        for (int i = 0; i < 100; i++) {
            dym.clearCache();
            String[] words = {"indexing", "home", "rafting"};
            List<? extends IDYMSuggestion> suggs = dym.suggestionsFor(words);
            printSuggestions(suggs);
        }

        if (args.length > 0) {
            String ans = args[0];
            // The regex [.] matches a literal dot, so "index.home.raft" splits into three words.
            String[] words2 = ans.split("[.]");
            List<? extends IDYMSuggestion> s = dym.suggestionsFor(words2);
            printSuggestions(s);
            return;
        }
        Scanner reader = new Scanner(System.in);
        while (true) {
            System.out.print("w3w: ");
            // next() reads one whitespace-delimited token, so an address containing spaces is
            // split across prompts.
            String ans = reader.next();

            // reload DYM every request instead
            dym = loadSettingsAndCreateDYM(relatedNos, engine, wordList, W3wLanguageEnum.ENGLISH);
            String[] words2 = ans.split("[.]");
            printSuggestions(dym.suggestionsFor(words2));
        }
    }

    private static DidYouMean loadSettingsAndCreateDYM(int[] relatedNos, W3wSDK api, GlobalWordList globalWordList, W3wLanguageEnum wle) throws IOException, ClassNotFoundException {
        DYMSettings settings = DYMSettings.loadSettings(SettingsMap.loadFrom("dym_settings.txt"));
        closePrevious();
        // A relative path, resolved against the working directory.
        kdTreeFile = new RandomAccessFile("kdtree.data", "r");
        countriesStream = CmdLineDYMApp.class.getResourceAsStream("/countries10000.txt");
        DidYouMean dym = new DidYouMean(settings, api, wle, globalWordList, relatedNos, kdTreeFile,
                countriesStream);
        // The cities resource name ends with the language's code. getResourceAsStream gives null
        // if no such resource exists.
        citiesStream = CmdLineDYMApp.class.getResourceAsStream("/cities10000." + wle.getLanguageCode() + ".txt");
        dym.loadCityNames(citiesStream);
        // The home location comes from the three words in the settings. convertW3WToPosition
        // returns null for an unknown or mixed-language address, and getLat then throws.
        W3wPosition home = api.convertW3WToPosition(settings.userLocationW3w);
        dym.setCurrentLocation(home.getLat(), home.getLng());
        return dym;
    }

    private static void closePrevious() throws IOException {
        if (kdTreeFile != null) kdTreeFile.close();
        if (countriesStream != null) countriesStream.close();
        if (citiesStream != null) citiesStream.close();
    }

    private static void printSuggestions(List<? extends IDYMSuggestion> s) {
        System.out.println();
        System.out.println("Suggestions:");
        for (IDYMSuggestion s2 : s) {
            City c = s2.getNearestCity();
            if (c == null) {
                // Distance is printed as whole kilometres after dividing getDUser by 1000, so
                // 12345 shows as 12km. The nearest city's name is added only when one exists.
                System.out.println(String.format("	(%.1f)	%s.%s.%s, %.0fkm", s2.getScore(), s2.getWords()[0], s2.getWords()[1], s2.getWords()[2], s2.getDUser() / 1000.0));
            } else {
                System.out.println(String.format("	(%.1f)	%s.%s.%s, %.0fkm, nr. %s", s2.getScore(), s2.getWords()[0], s2.getWords()[1], s2.getWords()[2], s2.getDUser() / 1000.0, c.detailedName));
            }
        }
        System.out.println();
    }
}
