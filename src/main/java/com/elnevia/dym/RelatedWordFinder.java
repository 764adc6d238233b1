/*
 * Collects the word numbers linked to an input by following the related-number array around its
 * cycle until it comes back to the input.
 */
package com.elnevia.dym;

import java.util.ArrayList;
import java.util.List;

class RelatedWordFinder {
	private final int[] relatedNos;

	public RelatedWordFinder(int[] relatedNos) {
		this.relatedNos = relatedNos;
	}

	/**
	 * Example: relatedNos[5]=8, relatedNos[8]=9, relatedNos[9]=5 gives [8, 9] for input 5.
	 */
	public List<Integer> relatedWordNumbers(int input) {
		List<Integer> result = new ArrayList<>();
		int relatedTo = relatedNos[input];
		while (relatedTo != input) {
			result.add(relatedTo);
			relatedTo = relatedNos[relatedTo];
		}
		return result;
	}
}
