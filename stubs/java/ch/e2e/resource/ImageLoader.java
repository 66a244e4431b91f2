/*
 * Small working replacement of the maker's resource library (ch.e2e.resource), with the members this plug-in calls.
 */
package ch.e2e.resource;

import java.net.URL;
import java.util.MissingResourceException;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ImageLoader {

	/**
	 * Loads an image of the class path as icon.
	 *
	 * @param required if true a missing image is an error, else it gives null.
	 * @throws MissingResourceException if the image is required and missing.
	 */
	public static Icon loadIcon(String path, boolean required, ClassLoader classLoader) {
		URL url = classLoader.getResource(path);
		if (url == null && required) {
			throw new MissingResourceException("No image " + path, ImageLoader.class.getName(), path);
		}
		return url == null ? null : new ImageIcon(url);
	}
}
