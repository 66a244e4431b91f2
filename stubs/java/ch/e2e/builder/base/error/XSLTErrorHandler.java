/*
 * Plain stand-in of the E2E Builder compiler (a host program that cannot be had here): see README.md.
 */
package ch.e2e.builder.base.error;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The error handlers that the compiler's XSLT steps report to.
 */
public class XSLTErrorHandler {

	private static final XSLTErrorHandler INSTANCE = new XSLTErrorHandler();

	private final List<AbstractErrorHandler> errorHandlers = new CopyOnWriteArrayList<AbstractErrorHandler>();

	public static XSLTErrorHandler getInstance() {
		return INSTANCE;
	}

	public void removeErrorHandler(AbstractErrorHandler errorHandler) {
		errorHandlers.remove(errorHandler);
	}
}
