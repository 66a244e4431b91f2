/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): one detail of a failure.
 */
package ch.e2e.test;

/**
 * One detail of a failed test, shown below its message.
 */
public class ErrorDetail<T> {

	private final T detail;
	private TestResult testResult;

	public ErrorDetail(T detail) {
		this.detail = detail;
	}

	/**
	 * @return the expected and actual data of this detail, or null where the compare computes them.
	 */
	public TestResult getTestResult() {
		return testResult;
	}

	@Override
	public String toString() {
		return String.valueOf(detail);
	}
}
