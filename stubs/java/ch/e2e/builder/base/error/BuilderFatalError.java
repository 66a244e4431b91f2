/*
 * Plain stand-in of the E2E Builder compiler (a host program that cannot be had here): see README.md.
 */
package ch.e2e.builder.base.error;

import java.util.Map;

/**
 * An error after which the compiler stops.
 */
public class BuilderFatalError extends AbstractBuilderError {

	public BuilderFatalError(String code, Map<String, String> parameter) {
		super(code, parameter);
	}
}
