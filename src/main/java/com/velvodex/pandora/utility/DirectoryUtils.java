/*
 * Decides which names of the current folder show and in what order. LimeFileNameFilter screens the
 * names a listing gives. sortFileList reorders a copy of LimeApp.fileNameList and reaches the
 * files through LimeApp.currentDir. Sizes and times are read before sorting, so the comparator
 * only looks up a map.
 */
package com.velvodex.pandora.utility;

import com.velvodex.pandora.LimeApp;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Which entries of the current folder are listed, and in what order.
 */
public class DirectoryUtils {

	/**
	 * Names starting with a dot pass only with showInvisible. A non-empty searchContent passes
	 * only the names that contain it.
	 */
	public static class LimeFileNameFilter implements FilenameFilter {

		boolean showInvisible;
		String searchContent;

		public LimeFileNameFilter(boolean showInvisible, String searchContent) {
			this.showInvisible = showInvisible;
			this.searchContent = searchContent;
		}

		@Override
		public boolean accept(File dir, String name) {
			// Hidden names are tested before the search text, so a dot-name stays out even when it
			// matches.
			if (!showInvisible && name.startsWith("."))
				return false;
			// contains is case-sensitive: "ap" passes "grape" but not "Apple".
			return StringUtils.isStringEmpty(searchContent) || name.contains(searchContent);
		}
	}

	/**
	 * Sorts LimeApp.fileNameList by name (sortType 0), size (1), modified time (2) or extension
	 * (3), ascending (sortDirection 0) or descending (1). Equal keys fall back to the name. The
	 * result holds the same names, so the per-file arrays keep their length. searchContent has
	 * already been applied by the filter.
	 */
	public static String[] sortFileList(final int sortType, final int sortDirection, String searchContent) {
		// A clone, so LimeApp.fileNameList itself is never reordered here.
		String[] names = LimeApp.fileNameList.clone();
		// Sizes and times are read once a file, not at every comparison.
		final HashMap<String, Long> keys = new HashMap<String, Long>();
		if (sortType == 1 || sortType == 2) {
			for (String name : names) {
				File file = new File(LimeApp.currentDir + name);
				keys.put(name, sortType == 1 ? file.length() : file.lastModified());
			}
		}
		Arrays.sort(names, new Comparator<String>() {

			@Override
			public int compare(String a, String b) {
				int result = 0;
				switch (sortType) {
				case 1:
				case 2:
					result = Long.compare(keys.get(a), keys.get(b));
					break;
				case 3:
					result = extensionOf(a).compareTo(extensionOf(b));
					break;
				}
				// Sort type 0 and all ties land here; names compare ignoring case.
				if (result == 0)
					result = a.compareToIgnoreCase(b);
				// Descending negates the whole result, tie-break included. With sizes a=3, b=1,
				// c=2, ascending gives b, c, a.
				return sortDirection == 1 ? -result : result;
			}
		});
		return names;
	}

	private static String extensionOf(String name) {
		String ext = FileUtils.getExtension(name);
		return ext == null ? "" : ext;
	}
}
