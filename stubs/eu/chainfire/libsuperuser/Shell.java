/*
 * Stand-in for libsuperuser's Shell, which no package registry serves: written for this project
 * from its callers (ConsoleUtils, LimeActivity), only the members they call. Commands run in a
 * real "sh" or "su" process of the machine.
 */
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Shell {

	public static class SH {
		public static List<String> run(String command) {
			return Shell.run("sh", command);
		}
	}

	public static class SU {
		public static List<String> run(String command) {
			return Shell.run("su", command);
		}

		// True only when su runs commands as uid 0.
		public static boolean available() {
			List<String> result = run("id");
			if (result == null)
				return false;
			for (String line : result) {
				if (line.startsWith("uid=0("))
					return true;
			}
			return false;
		}
	}

	/**
	 * The command goes to the shell's standard input; its standard output comes back a line an
	 * entry, whatever the command's exit status. Null when the shell can't be started.
	 */
	static List<String> run(String shell, String command) {
		if (Debug.getDebug())
			System.err.println("[" + shell + "] " + command);
		Process process;
		try {
			ProcessBuilder builder = new ProcessBuilder(shell).redirectError(ProcessBuilder.Redirect.DISCARD);
			// The device's ls -l gives every entry a "YYYY-MM-DD HH:MM" time, old and future ones too.
			builder.environment().put("TIME_STYLE", "long-iso");
			process = builder.start();
		} catch (IOException e) {
			return null;
		}
		List<String> lines = new ArrayList<String>();
		try {
			OutputStream stdin = process.getOutputStream();
			stdin.write((command + "\nexit\n").getBytes("UTF-8"));
			stdin.close();
			BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			String line;
			while ((line = stdout.readLine()) != null)
				lines.add(line);
			process.waitFor();
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
		return lines;
	}
}
