package ch.e2e.test;

import ch.e2e.builder.base.project.E2EBuilderProject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes test data and runs test definitions through the runner, as a user does.
 */
public final class Runs {

	private Runs() {
	}

	/**
	 * @param command none to run the tests, or the runner's command on their output and reference data.
	 * @return what the runner prints for the definition.
	 */
	public static String run(File definition, String... command) throws Exception {
		// Clears any project folder set before, so no earlier run or test carries into this one.
		// Callers must therefore set it after running, not before.
		E2EBuilderProject.setProjectFolderName(null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush is on, and the bytes are read back with the same charset.
		Runner runner = new Runner(new PrintStream(bytes, true, "UTF-8"));
		runner.runDefinition(definition, command);
		// Appends the summary, such as "1 passed, 0 failed", after the results.
		runner.report();
		return bytes.toString("UTF-8");
	}

	/**
	 * Writes a definition of one test case "t" with the properties and tests given, and runs it.
	 */
	public static String run(File folder, String properties, String tests) throws Exception {
		// The test case name "t" prefixes each test in the output, as in "PASSED t/parallel".
		return run(write(folder, "definition.xml", "<testsuite>" + properties + "<testcase name=\"t\">" + tests + "</testcase></testsuite>"));
	}

	public static File write(File folder, String path, String content) throws IOException {
		File file = new File(folder, path);
		// Creates the folders of nested paths such as requests/login.xml.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Makes a project with the UML document uml/model.xml: the component OrderService with the named elements
	 * Order, id and Customer, and the component BrokenService with the element name Item twice.
	 *
	 * @return the property that makes it the project of a definition.
	 */
	public static String project(File folder) throws IOException {
		// This empty marker file makes project/ the project folder.
		write(folder, "project/.e2ebuilder", "");
		// BrokenService names the element Item twice, once inside a Package, so its entry name
		// repeats.
		write(folder, "project/uml/model.xml", "<XMI xmlns:UML=\"org.omg.xmi.namespace.UML\"><UML:Model name=\"Shop\">"
				+ "<UML:Component name=\"OrderService\"><UML:Class name=\"Order\"><UML:Attribute name=\"id\"/></UML:Class>"
				+ "<UML:Class name=\"Customer\" visibility=\"public\"/></UML:Component>"
				+ "<UML:Component name=\"BrokenService\"><UML:Class name=\"Item\"/><UML:Package><UML:Class name=\"Item\"/></UML:Package>"
				+ "</UML:Component></UML:Model></XMI>");
		return "<property name=\"ch.e2e.builder.base.home\" value=\"project\"/>";
	}

	/**
	 * @return a build repository test of the deployment of project/uml/model.xml, with the elements given.
	 */
	public static String build(String deployment, String elements) {
		// ${ch.e2e.builder.base.home} needs the property that project() returns to be present in
		// the same definition.
		return "<test type=\"buildRepositoryTest\"><option name=\"compile.test.uml.document\" value=\"${ch.e2e.builder.base.home}/uml/model.xml\"/>"
				+ "<option name=\"compile.test.deployment\" value=\"" + deployment + "\"/>" + elements + "</test>";
	}
}
