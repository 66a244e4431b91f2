/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): a "new test" menu entry.
 */
package ch.e2e.test;

import java.awt.Frame;

/**
 * An entry of the tool's "new test" menu: it asks the user for the test's settings and returns the new tests.
 */
public interface TestCreateAction {

	String getDisplayName();

	/**
	 * @return the created tests, or null when the user cancelled.
	 */
	E2ETest[] create(Frame parentWindow);
}
