/*
 * Small working replacement of the maker's utility library (ch.e2e.util), with the members this plug-in calls.
 */
package ch.e2e.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringTools {

	private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)\\}");

	/**
	 * Replaces each <code>${key}</code> whose key the map holds by its value; the others stay.
	 */
	public static String replaceProperties(String text, Map<String, String> properties) {
		if (text == null || properties == null) {
			return text;
		}
		Matcher matcher = PROPERTY.matcher(text);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			String value = properties.get(matcher.group(1));
			matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * Replaces each <code>${key}</code> by the value.
	 */
	public static String replaceProperty(String text, String key, String value) {
		return replace(text, "${" + key + "}", value, true);
	}

	/**
	 * Replaces the first, or with all each, occurrence of the search text.
	 */
	public static String replace(String text, String search, String replacement, boolean all) {
		if (all) {
			return text.replace(search, replacement);
		}
		int index = text.indexOf(search);
		return index < 0 ? text : text.substring(0, index) + replacement + text.substring(index + search.length());
	}
}
