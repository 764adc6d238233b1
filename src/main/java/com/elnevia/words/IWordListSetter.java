/*
 * Fills a word list one word at a time, flagging primary spellings.
 */
package com.elnevia.words;

@Deprecated
public interface IWordListSetter {
	public void addWord(int wordNumber, String word, boolean primary);
}
