/*
 * Runs repository build tests on a sample project written into a temporary folder, checking the
 * run's summary line, the work data left behind and the reasons given for failures.
 */
package ch.e2e.builder.compiler.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.e2e.test.Runs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuildRepositoryTestTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void buildsTheRepositoryOfADeploymentAndCleansTheWorkDataUnlessTold() throws Exception {
		String project = Runs.project(folder.getRoot());
		// A file planted in the work data shows whether the build cleaned that data.
		File stale = Runs.write(folder.getRoot(), "project/work/model/stale.txt", "x");

		// With clean before compile switched off the stale file must survive; the second run uses
		// the default and must remove it.
		String output = Runs.run(folder.getRoot(), project, Runs.build("OrderService", "<option name=\"compile.test.clean.before.compile\" value=\"false\"/>"));
		assertTrue(output, output.endsWith("1 passed, 0 failed\n"));
		assertTrue(stale.exists());

		output = Runs.run(folder.getRoot(), project, Runs.build("OrderService", ""));
		assertTrue(output, output.endsWith("1 passed, 0 failed\n"));
		assertFalse(stale.exists());
		List<String> entries = new ArrayList<String>();
		try (ZipFile repository = new ZipFile(new File(folder.getRoot(), "output/t/model.xml/OrderService.rep"))) {
			repository.stream().forEach(entry -> entries.add(entry.getName()));
		}
		Collections.sort(entries);
		// The entry names are sorted first, so the check does not depend on the order inside the
		// zip.
		assertEquals("[Customer.xml, Order.xml, id.xml]", entries.toString());
	}

	@Test
	public void failsWithTheReasonForAMissingDeploymentADuplicateEntryAndAnUnreadableDocument() throws Exception {
		String project = Runs.project(folder.getRoot());
		Runs.write(folder.getRoot(), "project/uml/broken.xml", "not XML");

		// Three builds run together: a deployment the document lacks, one whose repository would
		// hold an entry twice, and one pointed at the unreadable broken.xml by replacing the
		// document name.
		String output = Runs.run(folder.getRoot(), project, Runs.build("Missing", "") + Runs.build("BrokenService", "")
				+ Runs.build("X", "").replace("model.xml", "broken.xml"));

		assertTrue(output, output.contains("Missing does not exist in model.xml"));
		assertTrue(output, output.contains("Building of deployment 'BrokenService' in 'model.xml' failed.\n"
				+ "    - The repository of BrokenService would hold the entry Item.xml more than once."));
		// A failed build must leave no repository file behind.
		assertFalse(new File(folder.getRoot(), "output/t/model.xml/BrokenService.rep").exists());
		assertTrue(output, output.contains("Building descriptor of 'broken.xml' failed.\n    - The UML document broken.xml could not be read"));
		assertTrue(output, output.endsWith("0 passed, 3 failed\n"));
	}
}
