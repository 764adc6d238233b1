/*
 * Result of a GlobalWordList lookup: the language, the word's number in that language's list, and
 * whether the match was its primary spelling. The fields are set once in the constructor and read
 * only through getters.
 */
package com.elnevia.words;

import com.elnevia.W3wLanguageEnum;

public class WordEntryData{
	private W3wLanguageEnum language;
	private int wordNumber;
	private boolean primary;
	
	public WordEntryData (W3wLanguageEnum language, int wordNumber, boolean primary){
		this.language=language;
		this.wordNumber=wordNumber;
		this.primary=primary;
	}

	public W3wLanguageEnum getLanguage() {
		return language;
	}

	public int getWordNumber() {
		return wordNumber;
	}

	public boolean isPrimary() {
		return primary;
	}
}
