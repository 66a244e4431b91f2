/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): a test suite.
 */
package ch.e2e.test;

import java.util.Map;

/**
 * A suite of test cases with its properties (<code>source.folder</code>, <code>reference.folder</code>,
 * <code>library.output.folder</code>, ...).
 */
public class E2ETestSuite {

	private final Map<String, String> properties;

	public E2ETestSuite(Map<String, String> properties) {
		this.properties = properties;
	}

	public Map<String, String> getProperties() {
		return properties;
	}
}
