/*
 * Keeps directory and file paths in two public lists, merges listings, and filters files by suffix
 * without touching directories.
 */
package galdeto.asign.client.util;

import java.util.ArrayList;

public class DirListing {

	public ArrayList<String> dirs = new ArrayList<String>();

	public ArrayList<String> files = new ArrayList<String>();

	public boolean isEmpty() {
		return (dirs.size() + files.size()) == 0;
	}

	/**
	 * Returns a new list with directories first and files after them.
	 */
	public ArrayList<String> dirsAndFiles() {
		ArrayList<String> result = new ArrayList<String>(dirs.size()
				+ files.size());
		result.addAll(dirs);
		result.addAll(files);
		return result;
	}

	public void addDirListing(DirListing dirListing) {

		if (dirListing != null) {
			dirs.addAll(dirListing.dirs);
			files.addAll(dirListing.files);
		}

	}

	/**
	 * Keeps a file if its name ends with any of the given suffixes, ignoring case, so "a.JPG"
	 * matches ".jpg". An empty suffix array drops every file.
	 */
	public void limitToFoldersAndFileTypes(String[] fileSuffixes) {

		ArrayList<String> validFiles = new ArrayList<>(files.size());

		for (String path : files) {

			boolean isValid = false;

			for (String suffix : fileSuffixes) {
				if (path.toUpperCase().endsWith(suffix.toUpperCase())) {
					isValid = true;
					break;
				}
			}

			if (isValid) {
				validFiles.add(path);
			}

		}

		files = validFiles;

	}

}
