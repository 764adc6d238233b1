/*
 * Two-way lookup between words and their numbers in one language's list.
 */
package com.elnevia.words;

@Deprecated
public interface IWordList {
	public String getWord(int wordNumber);

	public int getWordNumber(String word);

	public int size();
}
