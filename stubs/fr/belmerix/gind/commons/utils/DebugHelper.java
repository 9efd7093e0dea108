/*
 * Stand-in for the commons library class of the same name, which is not published: a small
 * working replacement written from this project's callers.
 */
package fr.belmerix.gind.commons.utils;

/**
 * Global debug switch.
 */
public class DebugHelper {

	/**
	 * When set, every read and write also checks that the objects convert to valid JSON.
	 */
	public static boolean DEBUG = false;
}
