/*
 * A fixed-size word list. Primary spellings sit at their word number in an array of 40001 slots
 * for English and 25001 for other languages. Secondary spellings are kept in two parallel lists,
 * one of words and one of their numbers.
 */
package com.elnevia.words;

import com.elnevia.W3wLanguageEnum;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public final class ArrayWordList implements IWordList, IWordListSetter {
	private String[] primary;
	private List<String> secondaryWordString = new ArrayList<String>();
	private List<Integer> secondaryWordNumber = new ArrayList<Integer>();
	private W3wLanguageEnum language;
	private Collator collator;

	public ArrayWordList(W3wLanguageEnum language) {
		primary = new String[(language == W3wLanguageEnum.ENGLISH) ? 40001 : 25001];
		secondaryWordString = new ArrayList<String>();
		secondaryWordNumber = new ArrayList<Integer>();
		this.language = language;
		this.collator = language.getCollator();
	}

	@Override
	public String getWord(int wordNumber) {
		return this.primary[wordNumber];
	}

	/**
	 * Scans every primary slot, then the secondary lists in insertion order, using the language's
	 * collator; the first match wins and -1 means no match.
	 */
	@Override
	public int getWordNumber(String word) {
		for (int i = 0; i < primary.length; i++) {
			if (collator.equals(primary[i], word))
				return i;
		}
		for (int i = 0; i < secondaryWordString.size(); i++) {
			if (collator.equals(secondaryWordString.get(i), word)) {
				return secondaryWordNumber.get(i);
			}
		}

		return -1;
	}

	@Override
	public void addWord(int wordNumber, String word, boolean primary) {
		if (primary)
			this.primary[wordNumber] = word;
		// Otherwise, store as a secondary word
		else {
			secondaryWordString.add(word);
			secondaryWordNumber.add(wordNumber);
		}
	}

	@Override
	public int size() {
		return primary.length;
	}

}
