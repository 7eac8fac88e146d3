/*
 * Runs shell commands for the file manager: chmod and remounting /system go through the root
 * shell, while listing a directory and reading the mount table use the normal shell. Permission
 * changes act on the path LimeApp.currentDir plus the file name, and shellQuote wraps each
 * argument before it is joined into the command string. The boolean results only report whether
 * the shell call returned a list, not what the command printed.
 */
package com.velvodex.pandora.utility;

import com.velvodex.pandora.LimeApp;

import eu.chainfire.libsuperuser.Shell;

import java.util.List;

public class ConsoleUtils {
	
	// Change Permission
	public static boolean changePermission(String permission, String fileName, boolean includeSub) {
		
		String command = "";
			
		if (includeSub)
			 command = "chmod -R " + shellQuote(permission) + " " + shellQuote(LimeApp.currentDir + fileName);
		else
			 command = "chmod " + shellQuote(permission) + " " + shellQuote(LimeApp.currentDir + fileName);

		List<String> result = Shell.SU.run(command);
		
		if (result != null)
			return true;
		else 
			return false;
		
	}
	
	// Mount System
	public static boolean mountSystem(boolean isRW) {
		String command = "";
		
		if (isRW)
			 command = "mount -o remount,rw /system";
		else
			command = "mount -o remount,ro /system";
		
		List<String> result = Shell.SU.run(command);
		
		if (result != null)
			return true;
		else 
			return false;
	}
	
	// Get Directory Property List
	public static List<String> getDirPropertyList(String dir) {
	    
		String command = "ls -l " + shellQuote(dir);
	    List<String> result = Shell.SH.run(command);

	    return result;
	}

	// Quote a single shell argument
	private static String shellQuote(String arg) {
		// Wraps the argument in single quotes and turns each inner quote into '\'' so it closes,
		// escapes and reopens the quoting: it's becomes 'it'\''s'. String.valueOf makes a null
		// argument the literal text null.
		return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
	}

	// Get System Mount
	public static boolean getSystemMount() {
        
		String command = "mount";
	    List<String> result = Shell.SH.run(command);
        boolean res = false;
	    
	    for (String line: result) {
	    	// Any mount line that mentions /system and contains rw anywhere counts as read-write,
	    	// and the first such line ends the search.
	    	if (line.contains("/system") && line.contains("rw")) {
	   			res = true;
	   			break;
	   		}
	    }

	    return res;
	}
}
