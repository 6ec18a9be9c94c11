/*
 * Maps a described class to its configuration.
 */
package com.obnefen.p4;

public interface ConfigHandler {
	public ConfigClass matchesClass(ClassInfo classinfo);
}
