package com.brarifen.fort.domain.xml;

import com.brarifen.fort.util.Logger;

import java.util.HashMap;
import java.util.Map;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class XmlParser {
	private static final String XML_MARKER_START = "<?xml version";
	private static final String XML_MARKER_END = "</plist>";
	
	private XmlParser(){}
	
	/**
	 * Never returns null: a parse failure is logged and an empty map is returned. The input must
	 * be non-null.
	 */
	public static Map<String, Object> parsePlistXml(String xml) {
		Map<String, Object> data = new HashMap<String, Object>();
		// Text before the first XML declaration and after the last </plist> is cut off. If the
		// declaration is absent, the text is kept from its start.
		if (!xml.startsWith(XML_MARKER_START)) {
			xml = sanitazeXml(xml);
		}
		try {
			data = Plist.fromXml(xml);
		} catch (XmlParseException e) {
			// At most the first 555 characters of the input are logged.
			Logger.e(new XmlParser(), "Error parsing Plist XML: " + xml.substring(0, Math.min(555, xml.length())) + "...", e);
		}
		return data;
	}

	private static String sanitazeXml(String xml) {
		return xml.substring(Math.max(0, xml.indexOf(XML_MARKER_START)), xml.lastIndexOf(XML_MARKER_END) + XML_MARKER_END.length());
	}
}
