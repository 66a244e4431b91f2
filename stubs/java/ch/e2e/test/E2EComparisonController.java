/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): XML diff controller.
 */
package ch.e2e.test;

import org.custommonkey.xmlunit.ComparisonController;
import org.custommonkey.xmlunit.Difference;

/**
 * Lets the XML comparison go on after a difference, so that every difference is listed.
 */
public class E2EComparisonController implements ComparisonController {

	public boolean haltComparison(Difference afterDifference) {
		return false;
	}
}
