package com.obnefen.a;

/**
 * Stand-in for the obfuscated helper of instrument.jar that InstallTool calls: the Java version and
 * the cause of an exception.
 */
public class a {

	/**
	 * The Java version that names the p4boot jar, as VersionTool looks it up.
	 */
	public static String l() {
		return System.getProperty("java.version");
	}

	/**
	 * Sets cause as the cause of t.
	 */
	public static void a(Throwable t, Throwable cause) {
		t.initCause(cause);
	}
}
