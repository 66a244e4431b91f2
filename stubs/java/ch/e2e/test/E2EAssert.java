/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): failures with details.
 */
package ch.e2e.test;

import java.util.ArrayList;
import java.util.List;

import junit.framework.AssertionFailedError;

/**
 * Assertions whose failure carries a list of {@link ErrorDetail}s.
 */
public class E2EAssert {

	/**
	 * A failed assertion with its details.
	 */
	public static class DetailedAssertionFailedError extends AssertionFailedError {

		private static final long serialVersionUID = 1L;
		private final List<ErrorDetail> errorDetails;

		public DetailedAssertionFailedError(String message, List<? extends ErrorDetail> errorDetails) {
			super(message);
			this.errorDetails = new ArrayList<ErrorDetail>(errorDetails);
		}

		public List<ErrorDetail> getErrorDetails() {
			return errorDetails;
		}
	}

	public static void fail(String message, List<? extends ErrorDetail> errorDetails) {
		throw new DetailedAssertionFailedError(message, errorDetails);
	}

	public static void assertFalse(String message, List<? extends ErrorDetail> errorDetails, boolean condition) {
		if (condition) {
			fail(message, errorDetails);
		}
	}
}
