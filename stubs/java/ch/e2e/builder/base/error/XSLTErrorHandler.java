/*
 * Plain stand-in of the E2E Builder compiler (a host program that cannot be had here): see README.md.
 */
package ch.e2e.builder.base.error;

/**
 * The error handlers that the compiler's XSLT steps report to; this stand-in's steps report to none.
 */
public class XSLTErrorHandler {

	private static final XSLTErrorHandler INSTANCE = new XSLTErrorHandler();

	public static XSLTErrorHandler getInstance() {
		return INSTANCE;
	}

	public void removeErrorHandler(AbstractErrorHandler errorHandler) {
	}
}
