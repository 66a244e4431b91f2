/*
 * Small working replacement of the maker's XSLT library (ch.e2e.transformer), with the members this plug-in calls.
 */
package ch.e2e.transformer;

import java.io.File;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

/**
 * Loads the XSLT scripts of a folder through Saxon.
 */
public class TransformerLoader {

	private final File folder;

	public TransformerLoader(File folder) {
		this.folder = folder;
	}

	/**
	 * @throws TransformerLoadException if the script is not there or is no valid XSLT.
	 */
	public Transformer getTransformer(String script) throws TransformerLoadException {
		File file = new File(folder, script);
		String message = "Could not load " + file.getAbsolutePath() + " transformer.";
		if (!file.isFile()) {
			throw new TransformerLoadException(message);
		}
		try {
			return new TransformerFactoryImpl().newTransformer(new StreamSource(file));
		} catch (TransformerConfigurationException e) {
			throw new TransformerLoadException(message + " " + e.getMessage(), e);
		}
	}
}
