package ch.e2e.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunnerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void runsEachTestOfADefinitionAndCountsTheFailures() throws Exception {
		String output = Runs.run(folder.getRoot(), "",
				"<test type=\"WaitTask\"><option name=\"wait.task.interval\" value=\"0\"/></test><test type=\"NoSuchType\"/>");

		assertTrue(output, output.contains("PASSED t/Wait 0 s"));
		assertTrue(output, output.contains("FAILED t/NoSuchType: Unknown test type 'NoSuchType'"));
		String[] lines = output.split("\n");
		assertEquals("1 passed, 1 failed", lines[lines.length - 1]);
	}
}
