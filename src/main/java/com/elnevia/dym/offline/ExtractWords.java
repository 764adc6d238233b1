/*
 * Loads the English word list from w3w-data/words/en.words under the working directory and writes
 * the words at indices 0 through 39999, in index order, to words.txt, one per line.
 */
package com.elnevia.dym.offline;

import com.elnevia.W3wLanguageEnum;
import com.elnevia.words.GlobalWordList;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

public class ExtractWords {

    public static void main(String[] args) throws IOException {
        String basedir = System.getProperty("user.dir") + File.separator + "w3w-data" + File.separator + "words" + File.separator;
        GlobalWordList wl = new GlobalWordList(false);
        wl.addLanguage(basedir + "en.words", W3wLanguageEnum.ENGLISH);
        PrintStream fOut = new PrintStream("words.txt");
        for (int i = 0; i < 40000; ++i) {
            fOut.println(wl.getWord(W3wLanguageEnum.ENGLISH, i));
        }
    }
}
