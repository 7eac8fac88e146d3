/*
 * Stand-in for libsuperuser's Debug, which no package registry serves: written for this project
 * from its callers (LimeApp), only the members they call.
 */
package eu.chainfire.libsuperuser;

public class Debug {

	private static boolean debug = false;

	// When on, Shell prints each command it runs to standard error.
	public static void setDebug(boolean enable) {
		debug = enable;
	}

	public static boolean getDebug() {
		return debug;
	}
}
