/*
 * Small working replacement of the maker's resource library (ch.e2e.resource), with the members this plug-in calls.
 */
package ch.e2e.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.MissingResourceException;

/**
 * Properties read from a bundle on the class path (<code>a.b.c</code> is <code>a/b/c.properties</code>) or from
 * a file of <code>key=value</code> lines.
 */
public class Properties extends java.util.Properties {

	private static final long serialVersionUID = 1L;

	/**
	 * @throws MissingResourceException if the class path has no such bundle.
	 */
	public Properties(String bundle) {
		String path = bundle.replace('.', '/') + ".properties";
		try (InputStream in = Properties.class.getClassLoader().getResourceAsStream(path)) {
			if (in == null) {
				throw new MissingResourceException("No bundle " + bundle, bundle, "");
			}
			load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Properties(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			load(in);
		}
	}

	/**
	 * @throws MissingResourceException if there is no such key.
	 */
	public String getString(String key) {
		String value = getProperty(key);
		if (value == null) {
			throw new MissingResourceException("No key " + key, getClass().getName(), key);
		}
		return value;
	}
}
