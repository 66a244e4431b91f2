/*
 * Small working replacement of the maker's resource library (ch.e2e.resource), with the members this plug-in calls.
 */
package ch.e2e.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;

/**
 * Looks keys up in several property maps in turn: a bundle and the maps added. The bundles its key
 * <code>mapsKey</code> would list are not read: the compiler stand-in has none.
 */
public class MultiMapProperties {

	private final List<java.util.Properties> maps = new ArrayList<java.util.Properties>();

	public MultiMapProperties(String bundle, String mapsKey) {
		maps.add(new Properties(bundle));
	}

	public void addProperties(java.util.Properties properties) {
		maps.add(properties);
	}

	/**
	 * @throws MissingResourceException if no map has the key.
	 */
	public String getString(String key) {
		for (java.util.Properties map : maps) {
			if (map.getProperty(key) != null) {
				return map.getProperty(key);
			}
		}
		throw new MissingResourceException("No key " + key, getClass().getName(), key);
	}
}
