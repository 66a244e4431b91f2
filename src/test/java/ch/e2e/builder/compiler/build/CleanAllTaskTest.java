/*
 * Checks the clean-all task on a sample project: which repository and work files it deletes, how
 * it installs an XMI ID file, and how it fails when that file is missing.
 */
package ch.e2e.builder.compiler.build;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.e2e.test.Runs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CleanAllTaskTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void deletesRepositoriesAndWorkDataCopiesTheIdFileAndRegeneratesTheWorkData() throws Exception {
		String project = Runs.project(folder.getRoot());
		File root = folder.getRoot();
		// The setup writes repository files at the top level and in a subfolder, another file that
		// must survive, and an old work folder that must go.
		Runs.write(root, "project/repository/a.rep", "x");
		Runs.write(root, "project/repository/sub/b.lrep", "x");
		Runs.write(root, "project/repository/keep.txt", "x");
		Runs.write(root, "project/work/old/stale.tabfiles", "x");
		Runs.write(root, "ids.xml", "<ids/>");

		String output = Runs.run(root, project, "<test type=\"CleanAllTask\"><source name=\"idfile\" value=\"${source.folder}/ids.xml\" type=\"file\"/></test>");

		assertTrue(output, output.endsWith("1 passed, 0 failed\n"));
		String[] left = new File(root, "project/repository").list();
		Arrays.sort(left);
		// Only the .rep and .lrep files are deleted: keep.txt stays, and the subfolder is kept
		// although it is now empty.
		assertArrayEquals(new String[] { "keep.txt", "sub" }, left);
		assertEquals(0, new File(root, "project/repository/sub").list().length);
		// The ID file given as a source is copied unchanged to work/.xmi.id, and the work data is
		// generated again, which yields model.tabfiles.
		assertEquals("<ids/>", new String(Files.readAllBytes(new File(root, "project/work/.xmi.id").toPath()), "UTF-8"));
		assertTrue(new File(root, "project/work/model/model.tabfiles").isFile());
		assertTrue(!new File(root, "project/work/old").exists());
	}

	@Test
	public void cleansTheProjectFolderOptionGivesAndFailsForAMissingIdFile() throws Exception {
		File root = folder.getRoot();
		Runs.project(new File(root, "other"));
		Runs.write(root, "other/project/repository/a.rep", "x");

		// The project folder comes from the option, not from a project definition; the first test
		// passes and the second fails on its missing ID file.
		String output = Runs.run(root, "", "<test type=\"CleanAllTask\"><option name=\"clean.all.task.project.folder\" value=\"${source.folder}/other/project\"/></test>"
				+ "<test type=\"CleanAllTask\"><option name=\"clean.all.task.project.folder\" value=\"${source.folder}/other/project\"/>"
				+ "<source name=\"idfile\" value=\"${source.folder}/none.xml\" type=\"file\"/></test>");

		assertTrue(output, output.contains("PASSED t/CleanAllTask\nFAILED t/CleanAllTask\n  XMI ID file '" + new File(root, "none.xml").getPath() + "' does not exists"));
		assertEquals(0, new File(root, "other/project/repository").list().length);
	}
}
