package com.elnevia.dym.offline;

import com.elnevia.W3wLanguageEnum;
import com.elnevia.words.GlobalWordList;

import java.io.IOException;
import java.io.PrintStream;

public class ExtractWords {

    public static void main(String[] args) throws IOException {
        // Paths use backslash separators, so they only resolve on Windows.
        String basedir = System.getProperty("user.dir") + "\\w3w-data\\words\\";
        GlobalWordList wl = new GlobalWordList(false);
        wl.addLanguage(basedir + "en.words", W3wLanguageEnum.ENGLISH);
        PrintStream fOut = new PrintStream("C:\\Scratch\\words.txt");
        // Writes word indices 0 to 39999 in order, so output line n+1 holds word n.
        for (int i = 0; i < 40000; ++i) {
            fOut.println(wl.getWord(W3wLanguageEnum.ENGLISH, i));
        }
    }
}
