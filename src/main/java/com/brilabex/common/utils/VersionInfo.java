/*
 * Holds the version parts as constants and joins them with the delimiters, so toString(true) gives
 * "7.0.2-1" and toString(false) gives "7.0.2".
 */
package com.brilabex.common.utils;

public final class VersionInfo {
	public static final String MAJOR_VERSION = "7", 
							   MINOR_VERSION = "0", 
							   REVISION      = "2",
							   BUILD         = "1";
	
	public static final char delimiter      = '.',
							 buildDelimiter = '-';
	
	/**
	 * Each char delimiter is appended to a String, so the expression builds text rather than
	 * adding char codes.
	 */
	public static String toString(boolean includeBuild) {
		return	includeBuild
				? MAJOR_VERSION + delimiter +
				  MINOR_VERSION + delimiter +
				  REVISION      + buildDelimiter +
				  BUILD
			    : MAJOR_VERSION + delimiter +
			      MINOR_VERSION + delimiter +
			      REVISION;
	}
}
