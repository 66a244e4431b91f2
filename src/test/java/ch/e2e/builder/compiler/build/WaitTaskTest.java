/*
 * Times a one-second wait task and checks its default name and that at least 1000 ms passed.
 */
package ch.e2e.builder.compiler.build;

import static org.junit.Assert.assertTrue;

import ch.e2e.test.Runs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WaitTaskTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void waitsTheIntervalGiven() throws Exception {
		long start = System.nanoTime();
		String output = Runs.run(folder.getRoot(), "", "<test type=\"WaitTask\"><option name=\"wait.task.interval\" value=\"1\"/></test>");
		// Dividing nanoseconds by 1000000 gives whole milliseconds, rounded down.
		long millis = (System.nanoTime() - start) / 1000000;

		assertTrue(output, output.contains("PASSED t/Wait 1 s"));
		assertTrue("waited " + millis + " ms", millis >= 1000);
	}
}
