package com.elnevia.core;

import com.elnevia.W3wLanguageEnum;

import java.util.Set;

/**
 * Entry point of the SDK. It converts both ways between lat/lng and three words or their word
 * numbers, and reports the version and languages. convertW3WToPosition takes no language argument,
 * unlike the other two conversions, and only the numbers variant lets the caller skip the bounds.
 */
public interface IW3wSDK {
	/**
	 * Converts a user selected LatLng position into an W3W position.  You 
	 * must specify which language to apply to the word list.
	 * 
	 * @param language w3w supported/loaded language enum
	 * @param lat the latitude of the user selected position
	 * @param lng the longitude of the user selected position
	 * 
	 * @return 3 words representing the lat long 
	 * 
	 */
	public W3wPosition convertPositionToW3W(W3wLanguageEnum language, double lat, double lng);
	
	/**
	 * Converts a 3 word W3W to a position.
	 * 
	 * @param words the 3 words of the W3W, e.g. singer, appears, habit
	 * 
	 * @return Position of centroid and bounds of square
	 * 
	 */
	public W3wPosition convertW3WToPosition(String[] words);
	
	/**
	 * Converts W3W numbers to a position with the given flag for returning the bounds
	 * 
	 * @param w3wNumbers is an array of 3 integers representing 3 W3W numbers
	 * 
	 * @return W3wPosition centroid and optionally bounds of square
	 * 
	 */
	public W3wPosition convertW3WNumbersToPosition(W3wLanguageEnum language, int[] w3wNumbers, boolean includeBounds);
	
	
	/**
	 * Returns the versions of the SDK.
	 * The version string should be in the format: Major.Minor.Bug [Attributes]
	 * @return the SDK version
	 */
	public String getVersion();
	
	/**
	 * Gets the loaded languages of the SDK in as a java.util.Set .  
	 * The W3wLanguage enum will be returned for the language that has been loaded.
	 * 
	 * @return java.util.Set of W3wLanguageEnum
	 *            
	 */
	public Set<W3wLanguageEnum> getLanguagesLoaded() ;
	
	/**
	 * Gets the language, if it is supported or available on this profile, specified by the name String argument passed to it.
	 * 
	 * @param lang java.lang.String representation of the language.  This will be language code e.g. "en" which represents ENGLISH.
	 * 
	 */
	public W3wLanguageEnum getLanguage(String lang);
}
