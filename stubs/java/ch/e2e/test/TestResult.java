/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): expected and actual data.
 */
package ch.e2e.test;

/**
 * The expected and the actual data of a compare, as the tool shows them side by side.
 */
public class TestResult {

	private final String expected;
	private final String actual;

	public TestResult(String expected, String actual) {
		this.expected = expected;
		this.actual = actual;
	}

	public String getExpected() {
		return expected;
	}

	public String getActual() {
		return actual;
	}
}
