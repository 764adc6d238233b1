/*
 * Reads a settings file line by line and splits each line at colons. The trimmed first part
 * becomes the key and the trimmed second part the value, stored in a sorted TreeMap where a later
 * duplicate key replaces an earlier one.
 */
package com.elnevia.dym;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

class SettingsMap {

	static Map<String, String> loadFrom(String settingsFile) throws IOException {
		Map<String, String> result = new TreeMap<>();
		try (BufferedReader br = new BufferedReader(new FileReader(settingsFile))) {
			String line;
			while ((line = br.readLine()) != null) {
				String[] s = line.split(":");
				result.put(s[0].trim(), s[1].trim());
			}
		}
		return result;
	}
}
