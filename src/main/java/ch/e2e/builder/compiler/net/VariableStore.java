package ch.e2e.builder.compiler.net;

import ch.e2e.dom.DomUtilities;
import ch.e2e.util.StringTools;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPathConstants;

/**
 * The variables that the requests of a parallel requests run extract from their responses; shared by all
 * requests of the run, whatever their thread.
 */
class VariableStore {

	/**
	 * Static, so all stores share the values, and values stay across runs in the same JVM.
	 * ConcurrentHashMap allows access from several threads but rejects null keys and values.
	 */
	private static final Map<String, String> values = new ConcurrentHashMap<String, String>();

	private final File storeFile;

	/**
	 * @param storeFile the file an extracted value is written to, or null.
	 */
	VariableStore(File storeFile) {
		this.storeFile = storeFile;
	}

	/**
	 * @return the text with each <code>${name}</code> of an extracted variable replaced by its value.
	 */
	String expandVariables(String text) {
		return StringTools.replaceProperties(text, values);
	}

	/**
	 * Keeps the value that the XPath selects in the response (the whole response if the XPath is null) under the
	 * variable's name, and writes it to the store file. Does nothing without a variable.
	 */
	void extractVariableValue(String xpath, String variable, InputStream response) throws Exception {
		// The response is closed in every case, even when no variable is given.
		try (InputStream in = response) {
			if (variable == null || variable.isEmpty()) {
				return;
			}
			String value;
			if (xpath == null) {
				// Without an XPath the whole response is read as UTF-8 text.
				value = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} else {
				// Parsed without namespace awareness. A STRING result is the string value of the
				// first node selected, and empty when nothing matches.
				value = (String) DomUtilities.evaluate(DomUtilities.parse(in, false, false, false), xpath, XPathConstants.STRING);
			}
			values.put(variable, value);
			if (storeFile != null) {
				storeFile.getParentFile().mkdirs();
				// The store file is overwritten, so it holds only the latest value extracted.
				Files.write(storeFile.toPath(), value.getBytes(StandardCharsets.UTF_8));
			}
		}
	}
}
