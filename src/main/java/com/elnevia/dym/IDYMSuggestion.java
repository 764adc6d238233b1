/*
 * Read-only view of one suggested triple: its words, position, user distance, nearest city and
 * costs.
 */
package com.elnevia.dym;

import com.elnevia.LatLng;
import com.elnevia.dym.reversegeocode.City;

public interface IDYMSuggestion {

	public int getEditDistance();

	public String[] getWords();

	public LatLng getLatlng();

	public boolean isOrderChanged();

	public double getDUser();

	public City getNearestCity();

	public double getScore();
}
