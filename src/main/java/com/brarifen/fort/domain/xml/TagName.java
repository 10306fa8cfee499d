/*
 * Element names of the plist XML format as bare strings without angle brackets. Tag holds the
 * bracketed forms for string, dict and key.
 */
package com.brarifen.fort.domain.xml;

public class TagName {
	// Strings
	public static final String STRING = "string";
	public static final String KEY = "key";
	public static final String ARRAY = "array";
	public static final String DICT = "dict";
	public static final String INTEGER = "integer";
	public static final String REAL = "real";
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String DATA = "data";
	public static final String PLIST = "plist";
	
}
