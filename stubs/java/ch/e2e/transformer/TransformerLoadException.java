/*
 * Small working replacement of the maker's XSLT library (ch.e2e.transformer), with the members this plug-in calls.
 */
package ch.e2e.transformer;

public class TransformerLoadException extends Exception {

	private static final long serialVersionUID = 1L;

	public TransformerLoadException(String message) {
		super(message);
	}

	public TransformerLoadException(String message, Throwable cause) {
		super(message, cause);
	}
}
