package com.brarifen.fort.domain.xml;

/**
 * Literal open and close tags for plist string, dict and key elements.
 */
public class Tag {
	// Strings
	public static final String STRING_OPEN = "<string>";
	public static final String STRING_CLOSE = "</string>";
	
	// Dictionaries
	public static final String DICT_OPEN = "<dict>";
	public static final String DICT_CLOSE = "</dict>";
	
	// Keys
	public static final String KEY_OPEN = "<key>";
	public static final String KEY_CLOSE = "</key>";
	
	// Not allowed to instantiate by anyone including itself
	private Tag(){}
}
