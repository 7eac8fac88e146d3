/*
 * Text helpers for the file browser: null-or-empty checks, human-readable byte sizes, a fixed date
 * layout and splitting a path into its folder names. formatSize and getSpaceValue contain the same
 * scaling and rounding.
 */
package com.velvodex.pandora.utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class StringUtils {
	
	// Check String is Empty
	public static boolean isStringEmpty(String str) {
		if (str == null || str.equals(""))
			return true;
		else
			return false;
	}
	
	// Check String is Not Empty
	public static boolean isStringNotEmpty(String str) {
		if (str != null && !str.equals(""))
			return true;
		else
			return false;
	}
	
	// Get Size String
	public static String formatSize(float size) {
		
		String text = "B";
		
		// The test is strictly greater, so 1024 stays 1024.0B while 1536 becomes 1.5KB; GB is the
		// largest unit, so larger sizes stay in GB.
		if (size > 1024.0F) {
			size = size / 1024.0F;
			text = "KB";
			
			if (size > 1024.0F) {
				size = size / 1024.0F;
				text = "MB";
				
				if (size > 1024.0F) {
					size = size / 1024.0F;
					text = "GB";
				}
			}
		}
		
		// Rounds to two decimals: 1.23456 becomes 123 then 1.23. Float printing drops trailing
		// zeros, so 1.5 shows as 1.5KB, not 1.50KB.
		size = Math.round(size * 100);
		size = size / 100;
		return size + text;
	}
	
	// Format Date
	public static String formatDate(long ticks) {
		
		// Uses the default time zone, giving the layout yyyy.MM.dd HH:mm:ss.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ticks);
		
		int year = cal.get(Calendar.YEAR);
		// Calendar months are zero-based
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		
		// Each field below 10 gets a leading zero so every part keeps its fixed width.
		String dateString = year + "." + 
		                    ((month > 9) ? month : ("0" + month)) + "." + 
							((day > 9) ? day : ("0" + day)) + " " + 
		                    ((hour > 9) ? hour : ("0" + hour)) + ":" + 
							((minute > 9) ? minute : ("0" + minute)) + ":" + 
		                    ((second > 9) ? second : ("0" + second));
		
		return dateString;
	}
	
	// Get Folder List
	public static ArrayList<String> getFolderList(String path) {
		
		 ArrayList<String> list = null;
		 
		 // Null, empty or the bare separator returns null, not an empty list.
		 if (!isStringEmpty(path) && !path.equals(File.separator)) {
		 	
			 // Drops the first character, expecting a leading separator: /sdcard/Download becomes
			 // sdcard/Download/ and yields sdcard then Download.
			 path = path.substring(1);
		
		 	if (!path.substring(path.length() - 1).equals(File.separator)) {
		 		path = path + File.separator;
		 	}
		 	
		 	list = new ArrayList<String>();
		 	
		 	do {
		 		int index = path.indexOf(File.separator);
		 		String folder = path.substring(0, index);
		 		list.add(folder);
		 		
		 		// A separator in last place ends the loop; a doubled separator yields an empty
		 		// folder name.
		 		if (index == path.length() - 1)
		 			path = "";
		 		else
		 			path = path.substring(index + 1);
		 	} while (!path.equals(""));
		 }
		 
		 return list;
	}
	
	// Get Size String
	public static String getSpaceValue(float size) {

		String text = "B";

		if (size > 1024.0F) {
			size = size / 1024.0F;
			text = "KB";

			if (size > 1024.0F) {
				size = size / 1024.0F;
				text = "MB";

				if (size > 1024.0F) {
					size = size / 1024.0F;
					text = "GB";
				}
			}
		}

		size = Math.round(size * 100);
		size = size / 100;
		return size + text;
	}
}
