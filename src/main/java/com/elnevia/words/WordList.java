/*
 * A word list that keeps one small list of spellings per word number, with the primary spelling at
 * index 0 and any secondary ones after it. Every added spelling is also stored in a map from its
 * accent-free lowercase form to its number. getWordNumber answers from that map alone, so lookups
 * ignore both accents and case.
 */
package com.elnevia.words;

import com.elnevia.W3wLanguageEnum;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Deprecated
public class WordList implements IWordList, IWordListSetter {
	/**
	 * The constructor fills this with one empty list per number, so get(wordNumber) works for any
	 * number below size before any word is added.
	 */
	List<List<String>> words;
	Map<String, Integer> noAccentToWordNumber = new HashMap<String, Integer>();
	private Collator collator;
	private W3wLanguageEnum language;
	private int size;

	public WordList(W3wLanguageEnum language) {
		this.language = language;
		if (this.language == W3wLanguageEnum.SWEDISH) {
			this.collator = Collator.getInstance(new Locale("sv_SE"));
		} else if (this.language == W3wLanguageEnum.ENGLISH) {
			this.collator = Collator.getInstance(new Locale("en_US"));
		} else if (this.language == W3wLanguageEnum.RUSSIAN) {
			this.collator = Collator.getInstance(new Locale("ru_RU"));
		} else if (this.language == W3wLanguageEnum.SPANISH) {
			this.collator = Collator.getInstance(new Locale("es_ES"));
		} else if (this.language == W3wLanguageEnum.GERMAN) {
			this.collator = Collator.getInstance(new Locale("de_DE"));
		} else if (this.language == W3wLanguageEnum.PORTUGUESE) {
			this.collator = Collator.getInstance(new Locale("pt_PT"));
		} else if (this.language == W3wLanguageEnum.FRENCH) {
			this.collator = Collator.getInstance(new Locale("fr_FR"));
		} else if (this.language == W3wLanguageEnum.TURKISH) {
			this.collator = Collator.getInstance(new Locale("tr_TR"));
		}
		this.collator.setStrength(Collator.PRIMARY);

		this.size = (language == W3wLanguageEnum.ENGLISH) ? 40001 : 25001;
		this.words = new ArrayList<List<String>>(this.size);
		for (int i = 0; i < this.size; i++) {
			this.words.add(new ArrayList<String>());
		}

	}

	public W3wLanguageEnum getLanguage() {
		return this.language;
	}

	@Override
	public String getWord(int wordNumber) {
		// Returns index 0, which is the primary spelling when one was added; with only secondary
		// spellings it returns the first of them, and an empty list throws.
		return this.words.get(wordNumber).get(0);
	}

	public List<String> getWordList(int wordNumber) {
		// Returns the stored list itself, so changes made through it show in this word list.
		return this.words.get(wordNumber);
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public void addWord(int wordNumber, String word, boolean primary) {
		List<String> wordList = this.words.get(wordNumber);
		// Inserting at 0 keeps the primary spelling first even when secondary spellings were added
		// before it.
		if (primary)
			wordList.add(0, word);
		else
			wordList.add(word);

		// Two spellings with the same accent-free form map to whichever number was added last.
		String noAccentWord = WordList.removeDiacriticalMarks(word).toLowerCase(); // All comparison through no accent
																					// lookup
		this.noAccentToWordNumber.put(noAccentWord, wordNumber);
	}

	@Override
	public int getWordNumber(String word) {
		// Example: "CAFÉ" strips to "CAFE", lowercases to "cafe", and finds the number stored for
		// "café".
		String noAccentWord = WordList.removeDiacriticalMarks(word).toLowerCase(); // All comparison through no accent
																					// lookup
		Integer wordNumber = noAccentToWordNumber.get(noAccentWord);
		return (wordNumber == null) ? -1 : wordNumber;
	}

	public static String removeDiacriticalMarks(String string) {
		// NFD splits an accented letter into its base letter and a combining mark, which the regex
		// then deletes, so "é" becomes "e".
		return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

}
