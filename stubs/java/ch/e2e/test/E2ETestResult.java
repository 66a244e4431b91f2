/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): a test's compares.
 */
package ch.e2e.test;

import java.util.ArrayList;
import java.util.List;

/**
 * The result part of a test: the compares that check what the test produced.
 */
public class E2ETestResult {

	private final List<ResultCompare> resultCompares = new ArrayList<ResultCompare>();

	public E2ETestResult(String name) {
	}

	public List<ResultCompare> getResultCompares() {
		return resultCompares;
	}
}
