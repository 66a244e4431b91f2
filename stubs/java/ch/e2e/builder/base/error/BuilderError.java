/*
 * Plain stand-in of the E2E Builder compiler (a host program that cannot be had here): see README.md.
 */
package ch.e2e.builder.base.error;

import java.util.Map;

/**
 * An error of the compiler: a code, whose message the error bundles hold, and its parameters.
 */
public interface BuilderError {

	String getCode();

	Map<String, String> getParameter();
}
