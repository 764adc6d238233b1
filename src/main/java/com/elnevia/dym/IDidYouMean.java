/*
 * Returns suggestions for a three-word input.
 */
package com.elnevia.dym;

import java.util.List;

public interface IDidYouMean {

	public List<? extends IDYMSuggestion> suggestionsFor(String[] input);
}
