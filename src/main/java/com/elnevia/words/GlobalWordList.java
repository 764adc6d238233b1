package com.elnevia.words;

import com.elnevia.W3wLanguageEnum;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.text.Collator;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GlobalWordList Optimised for speed of startup, or for time/space trade off.
 */
public final class GlobalWordList {

	/**
	 * Indexed by char code minus 192, so it must hold one entry for each code from 192 to 383.
	 */
	private static final String diacriticChars = "AAAAAAACEEEEIIIIDNOOOOO×ØUUUUYIßaaaaaaaceeeeiiiiðnooooo÷øuuuuyþyAaAaAaCcCcCcCcDdDdEeEeEeEeEeGgGgGgGgHhHhIiIiIiIiIiJjJjKkkLlLlLlLlLlNnNnNnnNnOoOoOoOoRrRrRrSsSsSsSsTtTtTtUuUuUuUuUuUuWwYyYZzZzZzF";
	private final Map<String, WordEntryData> noAccentWordLookup = new HashMap<>(60000);
	private final String[][] primaryWords; // languageNum (ordinal) array of word arrays
	private Map<W3wLanguageEnum, List<String>> secondaryWordString = new EnumMap<>(W3wLanguageEnum.class);
	private Map<W3wLanguageEnum, List<Integer>> secondaryWordNumber = new EnumMap<>(W3wLanguageEnum.class);
	/**
	 * Fast-startup mode skips building the accent-free map. Lookups then scan every word with each
	 * language's collator.
	 */
	boolean optimisedForFastStartup;

	public GlobalWordList(boolean optimisedForFastStartup) {
		this.optimisedForFastStartup = optimisedForFastStartup;
		primaryWords = new String[W3wLanguageEnum.values().length][]; // One slot per language
	}

	// Add a word from a file
	private void addWord(W3wLanguageEnum language, int wordNumber, String word, boolean primary) {
		if (primary) {
			// Each language's array is allocated on its first primary word, sized by
			// getWordListLength. Word numbers must be below that size.
			if (primaryWords[language.ordinal()] == null) {
				int wordsInThisLanguage = language.getWordListLength();
				primaryWords[language.ordinal()] = new String[wordsInThisLanguage];
			}
			primaryWords[language.ordinal()][wordNumber] = word;
		}

		if (optimisedForFastStartup) {
			if (!primary) { // Only secondary words need adding to this list. Save some memory
				if (secondaryWordString.get(language) == null) {
					secondaryWordString.put(language, new ArrayList<String>());
					secondaryWordNumber.put(language, new ArrayList<Integer>());
				}
				secondaryWordString.get(language).add(word);
				secondaryWordNumber.get(language).add(wordNumber);
			}
		} else {
			// Keys are lowercase and accent-free. A later word with the same key, from any
			// language, replaces the earlier entry. In this mode secondary words are stored only
			// here, so getAllWords does not list them.
			String noAccentWord = removeDiacriticalMarks(word).toLowerCase(); // All comparison through no accent lookup
			noAccentWordLookup.put(noAccentWord, new WordEntryData(language, wordNumber, primary));
		}
	}

	public String getWord(W3wLanguageEnum language, int wordNumber) {
		return primaryWords[language.ordinal()][wordNumber];
	}

	// Get a word from the global list - need to test all languages
	public WordEntryData getWordNumber(String word) {
		if (optimisedForFastStartup) {
			// Languages are tried in ordinal order, primary before secondary, and the first
			// collator match wins. Returns null if nothing matches.
			for (int languageNumber = 0; languageNumber < primaryWords.length; languageNumber++) {
				if (primaryWords[languageNumber] != null) {
					W3wLanguageEnum language = W3wLanguageEnum.values()[languageNumber];
					Collator collator = language.getCollator();

					for (int wordNumber = 0; wordNumber < primaryWords[languageNumber].length; wordNumber++) {
						if (collator.equals(primaryWords[languageNumber][wordNumber], word))
							return new WordEntryData(language, wordNumber, true);
					}

					List<String> secondaryWords = secondaryWordString.get(language);
					if (secondaryWords != null) {
						for (int i = 0; i < secondaryWords.size(); i++) {
							if (collator.equals(secondaryWords.get(i), word)) {
								int secondaryWordNumber = this.secondaryWordNumber.get(language).get(i);
								return new WordEntryData(language, secondaryWordNumber, false);
							}
						}
					}
				}
			}
			return null;
		} else {
			String noAccentWord = removeDiacriticalMarks(word).toLowerCase(); // All comparison through no accent lookup
			return noAccentWordLookup.get(noAccentWord);
		}
	}

	public static String removeDiacriticalMarks(String string) {
		return removeDiacritic(string);
	}

	public static String removeDiacritic(String accentString) { // Handles strings and properly handles non ASCII
		// Each input char yields exactly one output char, so length is kept. Chars outside 192 to
		// 383, including surrogates, pass through unchanged.
		char[] newString = new char[accentString.length()];
		for (int i = 0; i < accentString.length(); i++) {
			int charInt = accentString.charAt(i); // Get the char as an int
			if (charInt >= 192 && charInt <= 383) { // If char is outside this range it can't be an accent character
				charInt = diacriticChars.charAt(charInt - 192); // Map the accented character to its base letter
			}
			newString[i] = (char) charInt; // Set in the string to be returned
		}

		return new String(newString);
	}

	public void addLanguage(String wordListFilename, W3wLanguageEnum language) throws IOException {
		try (InputStream wordListStream = new FileInputStream(wordListFilename)) {
			addLanguage(wordListStream, language);
		}
	}

	public void addLanguage(InputStream wordListLines, W3wLanguageEnum language) throws IOException {
		// The buffer is sized from available() and filled by a single read, so the whole content
		// must be readable at once. Anything beyond that is not parsed.
		int fileLength = wordListLines.available();
		ReadableByteChannel fileReadableByteChannel = Channels.newChannel(wordListLines);
		ByteBuffer wordListBB = ByteBuffer.allocate(fileLength);
		// After the read, flip is called through Buffer so the call binds to the Buffer method
		// rather than ByteBuffer's covariant override, which not every runtime has.
		fileReadableByteChannel.read(wordListBB);
		((Buffer) wordListBB).flip();

		byte[] wordListUnencodedBytes = wordListBB.array();
		// Decoding happens in place and must come first, because line breaks and commas are only
		// recognisable in the decoded bytes.
		IOUtil.decodeBytes(wordListUnencodedBytes, wordListUnencodedBytes.length);
		int startPos = 0;
		int wordNumber = 0;
		boolean passedComma = false;
		// Each \r or \n ends a line and advances wordNumber, so files must use one-byte line
		// endings. The last line is added only if it ends with a line break.
		for (int i = 0; i < fileLength; i++) {
			byte currentByte = wordListUnencodedBytes[i]; // Cache this in a local variable
			if (currentByte == '\r' || currentByte == '\n') {
				if (!passedComma) { // i.e. If no alt
					// Splitting on raw bytes works for UTF-8, because comma and line-break bytes
					// never occur inside a multi-byte character.
					String word = new String(wordListUnencodedBytes, startPos, i - startPos, "UTF-8");
					addWord(language, wordNumber, word, true);
				}
				startPos = i + 1; // One word found, so Initialize variables for next word
				wordNumber++;
				passedComma = false;
			} else if (currentByte == ',' && !passedComma) {
				// Only the text before the first comma is kept, as the primary word, and the rest
				// of the line is skipped.
				String word = new String(wordListUnencodedBytes, startPos, i - startPos, "UTF-8"); // Make String only of required
																									// length, not whole line
				addWord(language, wordNumber, word, true);
				passedComma = true;
			}
		}
	}
	
	/**
	 * Words are listed per language in ordinal order, primary then secondary. Unfilled primary
	 * slots appear as null.
	 */
	public List<String> getAllWords() {
		List<String> results = new ArrayList<String>();
		for (int languageNumber = 0; languageNumber < primaryWords.length; languageNumber++) {
			W3wLanguageEnum language = W3wLanguageEnum.values()[languageNumber];
			if (primaryWords[languageNumber] != null) {
				for (int wordNumber = 0; wordNumber < primaryWords[languageNumber].length; wordNumber++) {
					results.add(primaryWords[languageNumber][wordNumber]);
				}
			}
			
			List<String> secondaryWords = secondaryWordString.get(language);
			if (secondaryWords != null){
				for (int i = 0; i < secondaryWords.size(); i++) {
					results.add(secondaryWordString.get(language).get(i));
				}
			}
			
		}
		return results;
	}
}
