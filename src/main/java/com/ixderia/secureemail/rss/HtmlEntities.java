/*
 * Replaces a fixed set of named HTML entities in feed text with plain characters by applying the
 * table row by row with replaceAll; null or empty input is returned unchanged.
 */
package com.ixderia.secureemail.rss;

import com.ixderia.secureemail.util.StringUtils;

public class HtmlEntities {
	
	private final static String[][] ENTITIES = new String[][] {
		{"&radic;", "\u221A"},
		{"&infin;", "\u221E"},
		{"&nbsp;", " "},
		{"&infin;", " "},
		{"&mdash;", "—"},
		{"&hellip;", "..."},
		{"&larr;", "←"},
		{"&rarr;", "→"},
		{"&darr;", "?"},
		{"&gt;", ">"},
		{"&lt;", "<"},
		{"&divide;", " "},
		{"&copy;", " "},
		{"&reg;", " "}		
	};

	public static String unescapeHtml(String str) {
		if(!StringUtils.isNullOrEmpty(str)) {
			for (int i = 0; i < ENTITIES.length; i++) {
				str = str.replaceAll(ENTITIES[i][0], ENTITIES[i][1]);
			}
		}
		
		return str;
	}
	
}
