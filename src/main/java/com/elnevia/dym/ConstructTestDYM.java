/*
 * Test helpers that assemble a DidYouMean suggester from the working directory's w3w-data folder,
 * kdtree.data and classpath resources. They also read the per-language related-number table the
 * suggester needs. The suggester's current location is set from a fixed three-word address
 * resolved through the SDK.
 */
package com.elnevia.dym;

import com.elnevia.W3wLanguageEnum;
import com.elnevia.core.W3wPosition;
import com.elnevia.core.W3wSDK;
import com.elnevia.words.GlobalWordList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Scanner;

public class ConstructTestDYM {

	public static DidYouMean standardTestingDidYouMean(W3wLanguageEnum wle) throws IOException, ClassNotFoundException {

		// These words are resolved through convertW3WToPosition below. If that returns null,
		// getLat throws.
		String[] words = {"index", "home", "raft"};
		// just use standard settings
		DYMSettings settings = DYMSettings.standardSettings();
		W3wSDK sdk = new W3wSDK((System.getProperty("user.dir")) + File.separator + "w3w-data");


		String w = (System.getProperty("user.dir")) + File.separator + "w3w-data" + File.separator + "words" + File.separator;

		// The list always holds English, plus the requested language when it differs.
		GlobalWordList wordList = new GlobalWordList(false);
		wordList.addLanguage(w + "en.words",W3wLanguageEnum.ENGLISH);
		if (wle != W3wLanguageEnum.ENGLISH) {
			wordList.addLanguage(w + wle.getLanguageCode() + ".words",wle);
		}

		int[] related = loadRelatedNos(wle);

		DidYouMean dym = new DidYouMean(settings, sdk, wle, wordList, related, new RandomAccessFile("kdtree.data", "r"),
				ConstructTestDYM.class.getResourceAsStream("/countries10000.txt"));
		dym.loadCityNames(ConstructTestDYM.class.getResourceAsStream("/cities10000." + wle.getLanguageCode() + ".txt"));
		W3wPosition home = sdk.convertW3WToPosition(words);
		dym.setCurrentLocation(home.getLat(), home.getLng());
		return dym;
	}

	public static int[] loadRelatedNos(W3wLanguageEnum wle) {
		String twoCharCode = wle.getLanguageCode();
		InputStream s = ConstructTestDYM.class.getResourceAsStream("/ending_map_nos."
				+ twoCharCode + ".txt");
		int wordCount;
		// The resource must hold at least wordCount integers (40000 for English, 25000 for others),
		// or Scanner throws NoSuchElementException.
		if (wle == W3wLanguageEnum.ENGLISH) {
			wordCount = 40000;
		} else
			wordCount = 25000;

		// try-with-resources closes the Scanner and, with it, the resource stream. Any integers
		// beyond wordCount are left unread.
		try (Scanner reader = new Scanner(s)) {
			int[] relatedNos = new int[wordCount];
			for (int i = 0; i < wordCount; i++) {
				relatedNos[i] = reader.nextInt();
			}
			return relatedNos;
		}
	}
}
