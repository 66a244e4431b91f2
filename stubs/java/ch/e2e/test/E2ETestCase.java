/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): a test case of a suite.
 */
package ch.e2e.test;

/**
 * A named test case of a suite; it owns tests.
 */
public class E2ETestCase {

	private final String name;
	private final E2ETestSuite parent;

	public E2ETestCase(String name, E2ETestSuite parent) {
		this.name = name;
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public E2ETestSuite getParent() {
		return parent;
	}
}
