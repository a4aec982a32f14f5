package com.zenmenix.bbsframework.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers shared by the framework and the app.
 */
public class StringUtils {

	/**
	 * True for null and for the empty string.
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * True when text holds part; a null text holds nothing.
	 */
	public static boolean contains(String text, String part) {
		return text != null && part != null && text.contains(part);
	}

	/**
	 * Returns the given group of the first match of regex in text, or null when nothing matches.
	 */
	public static String find(String text, String regex, int group) {
		if (text == null)
			return null;
		Matcher matcher = Pattern.compile(regex).matcher(text);
		if (matcher.find())
			return matcher.group(group);
		return null;
	}

	/**
	 * True when regex matches anywhere in text, not only the whole of it.
	 */
	public static boolean matches(String text, String regex) {
		if (text == null)
			return false;
		return Pattern.compile(regex).matcher(text).find();
	}
}
