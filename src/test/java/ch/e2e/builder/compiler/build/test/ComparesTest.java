/*
 * Exercises the repository, tabfile, error and XMI compares, and the runner's show, accept, move
 * and remove commands, on the repository built from a sample project. buildOnce builds
 * OrderService once so that reference() can derive a reference repository from that output. Each
 * buildAndCompare rebuilds and then compares against the reference folder. Tests edit reference or
 * control files between runs to move a compare from passing to failing.
 */
package ch.e2e.builder.compiler.build.test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.e2e.test.Runs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ComparesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File root;
	private String project;

	@Before
	public void buildOnce() throws Exception {
		root = folder.getRoot();
		project = Runs.project(root);
		// This first build has no compares; its output repository is the raw material for
		// reference().
		Runs.run(root, project, Runs.build("OrderService", ""));
	}

	private String buildAndCompare(String compares) throws Exception {
		// The reference.folder property points the compares at the tree that reference() writes.
		return Runs.run(root, project + "<property name=\"reference.folder\" value=\"reference\"/>", Runs.build("OrderService", compares));
	}

	/**
	 * Writes the reference repository: the built one, with the entries' text replaced and one entry left out and
	 * one added where given.
	 */
	private void reference(String replace, String by, String leftOut, String added) throws Exception {
		File reference = new File(root, "reference/t/model.xml/OrderService.rep");
		reference.getParentFile().mkdirs();
		try (ZipFile built = new ZipFile(new File(root, "output/t/model.xml/OrderService.rep"));
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(reference))) {
			for (ZipEntry entry : Collections.list(built.entries())) {
				if (!entry.getName().equals(leftOut)) {
					out.putNextEntry(new ZipEntry(entry.getName()));
					// Each entry is copied as UTF-8 text with the replacement applied; replacing
					// the empty string by itself leaves the text unchanged.
					out.write(new String(built.getInputStream(entry).readAllBytes(), "UTF-8").replace(replace, by).getBytes("UTF-8"));
				}
			}
			if (added != null) {
				out.putNextEntry(new ZipEntry(added));
				out.write("<Extra/>".getBytes("UTF-8"));
			}
		}
	}

	@Test
	public void repositoryCompareListsMissingAndAdditionalEntriesAndTurnsRoundWhenNotEqual() throws Exception {
		// An unchanged copy passes, and the notequal compare type turns the same equality into a
		// failure.
		reference("", "", null, null);
		assertTrue(buildAndCompare("<compare type=\"RepositoryCompare\"/>").endsWith("1 passed, 0 failed\n"));
		assertTrue(buildAndCompare("<compare type=\"RepositoryCompare\" compareType=\"notequal\"/>").endsWith("0 passed, 1 failed\n"));

		// Leaving out id.xml and adding Extra.xml makes Extra.xml missing from the built
		// repository and id.xml additional; notequal then passes.
		reference("", "", "id.xml", "Extra.xml");
		String output = buildAndCompare("<compare type=\"RepositoryCompare\"/>");
		assertTrue(output, output.contains("OrderService.rep repositories are not identical\n    - Missing entry 'Extra.xml' in test repository.\n"
				+ "    - Additional entry 'id.xml' in test repository found.\n"));
		assertTrue(buildAndCompare("<compare type=\"RepositoryCompare\" compareType=\"notequal\"/>").endsWith("1 passed, 0 failed\n"));
	}

	@Test
	public void tabfileMergeCompareComparesTheEntriesButTheIgnoredAttributes() throws Exception {
		// Turning public into private changes only visibility values, so ignoring visibility
		// passes while ignoring name reports the difference in Customer.xml.
		reference("public", "private", null, null);
		assertTrue(buildAndCompare("<compare type=\"TabfileMergeCompare\"><ignoreAttribute value=\"visibility\"/></compare>").endsWith("1 passed, 0 failed\n"));

		String output = buildAndCompare("<compare type=\"TabfileMergeCompare\"><ignoreAttribute value=\"name\"/></compare>");
		assertTrue(output, output.contains("    - Customer.xml: Expected attribute value 'private' but was 'public'"));
	}

	@Test
	public void tabfileAndErrorCompareCheckTheWorkDataOfTheDocument() throws Exception {
		// The current tabfiles and an empty error list serve as references, so the first run
		// passes; each later rewrite of one reference makes the run fail, naming that file.
		Files.copy(new File(root, "project/work/model/model.tabfiles").toPath(), new File(root, "model.tabfiles").toPath());
		Runs.write(root, "model.errors", "<errors/>");
		String compares = "<compare type=\"TabfileCompare\"><umldocument name=\"model.xml\"/>"
				+ "<option name=\"xml.compare.reference.file\" value=\"${source.folder}/model.tabfiles\"/></compare>"
				+ "<compare type=\"ErrorCompare\"><umldocument name=\"model.xml\"/><logfile name=\"${document.id}\"/>"
				+ "<option name=\"xml.compare.reference.file\" value=\"${source.folder}/model.errors\"/></compare>";
		assertTrue(buildAndCompare(compares).endsWith("1 passed, 0 failed\n"));

		Runs.write(root, "model.errors", "<errors><error code=\"X\"/></errors>");
		String output = buildAndCompare(compares);
		assertTrue(output, output.contains("XML not equal for " + new File(root, "model.errors").getPath()));

		Runs.write(root, "model.tabfiles", "<tabfiles document=\"model\"/>");
		output = buildAndCompare(compares);
		assertTrue(output, output.contains("XML not equal for " + new File(root, "model.tabfiles").getPath()));
	}

	@Test
	public void xmi2ExmiCompareComparesEachControlFile() throws Exception {
		File control = new File(root, "control/model/model.bxmi");
		control.getParentFile().mkdirs();
		Files.copy(new File(root, "project/work/model/model.bxmi").toPath(), control.toPath());
		new File(root, "empty").mkdir();
		// The control folder given is control, the parent of control/model, so the compare finds
		// model/model.bxmi below it.
		String compare = "<compare type=\"Xmi2ExmiCompare\"><source folder=\"" + new File(root, "project/work") + "\"/><control folder=\"" + control.getParentFile().getParent() + "\"/></compare>";
		assertTrue(buildAndCompare(compare).endsWith("1 passed, 0 failed\n"));

		// Renaming Customer to Client in the control file makes the compare report that attribute.
		Runs.write(root, "control/model/model.bxmi", new String(Files.readAllBytes(control.toPath()), "UTF-8").replace("Customer", "Client"));
		String output = buildAndCompare(compare);
		assertTrue(output, output.contains("model.bxmi: \n[different] Expected attribute value 'Client' but was 'Customer'"));

		// A control folder with no files makes the compare fail with a message instead of passing
		// with nothing compared.
		output = buildAndCompare(compare.replace(control.getParentFile().getParent(), new File(root, "empty").getPath()));
		assertTrue(output, output.contains("No control files found in '" + new File(root, "empty") + "'."));
	}

	@Test
	public void showPrintsTheReferenceAndTheBuiltEntryListsOfAFailingRepositoryCompare() throws Exception {
		reference("", "", "id.xml", "Extra.xml");
		File definition = Runs.write(root, "definition.xml", "<testsuite>" + project + "<testcase name=\"t\">"
				+ Runs.build("OrderService", "<compare type=\"RepositoryCompare\"/>") + "</testcase></testsuite>");

		String output = Runs.run(definition, "show");

		// Both lists are sorted by name: the reference has Extra.xml but no id.xml, and the built
		// repository the reverse.
		assertTrue(output, output.contains("  RepositoryCompare expected:\n    Customer.xml\n    Extra.xml\n    Order.xml\n"
				+ "  RepositoryCompare actual:\n    Customer.xml\n    Order.xml\n    id.xml\n"));
	}

	@Test
	public void theRunnerAcceptsMovesAndRemovesTheReferenceRepository() throws Exception {
		String testCase = "<testcase name=\"t\">" + Runs.build("OrderService", "<compare type=\"RepositoryCompare\"/>") + "</testcase>";
		File definition = Runs.write(root, "definition.xml", "<testsuite>" + project + testCase + "</testsuite>");
		// The first run fails, before any reference has been accepted.
		assertTrue(Runs.run(definition).endsWith("0 passed, 1 failed\n"));

		// accept makes the current output the reference, so the next run passes.
		assertTrue(Runs.run(definition, "accept").contains("  The output of t/Build repository of OrderService is now its reference.\n"));
		assertTrue(Runs.run(definition).endsWith("1 passed, 0 failed\n"));

		// move other moves the reference from test case t to other, so the renamed test case still
		// passes.
		Runs.run(definition, new String[] { "move", "other" });
		assertFalse(new File(root, "reference/t").exists());
		Runs.write(root, "definition.xml", "<testsuite>" + project + testCase.replace("\"t\"", "\"other\"") + "</testsuite>");
		assertTrue(Runs.run(definition).endsWith("1 passed, 0 failed\n"));

		// remove deletes the reference folder as well as the output of other.
		Runs.run(definition, "remove");
		assertFalse(new File(root, "reference").exists());
		assertFalse(new File(root, "output/other").exists());
	}
}
