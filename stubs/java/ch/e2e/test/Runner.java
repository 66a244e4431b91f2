/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): its runner, the program's
 * start. It runs a test definition file, or opens the dialog of a "new test" action and runs what it creates.
 */
package ch.e2e.test;

import ch.e2e.dom.DomUtilities;
import ch.e2e.util.StringTools;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestFailure;

import org.w3c.dom.Element;

/**
 * Runs tests as the E2E regression test tool does and prints each test's outcome, ending with the line
 * <code>N passed, N failed</code>.
 * <p>
 * A test definition:
 * <pre>
 * &lt;testsuite&gt;
 *   &lt;property name="library.output.folder" value="output"/&gt;
 *   &lt;testcase name="..."&gt;
 *     &lt;test type="..." [name="..."]&gt;
 *       &lt;option name="..." value="..."/&gt; &lt;source name="..." value="..." [type="file"]/&gt;
 *       &lt;compare type="..."&gt;...&lt;/compare&gt;
 *     &lt;/test&gt;
 *   &lt;/testcase&gt;
 * &lt;/testsuite&gt;
 * </pre>
 * Given a command after the definition, the runner makes the tool's calls on each test's output and reference data:
 * <code>show</code> runs the tests and prints the expected and the actual data of the compares of each failed test,
 * <code>accept</code> runs them and takes each failed test's output as its reference, <code>move &lt;test
 * case&gt;</code> moves the reference data to that test case, and <code>remove</code> deletes the output and the
 * reference data.
 * <p>
 * A property's value may refer to the properties before it as <code>${name}</code>. A property whose name ends in
 * <code>folder</code>, <code>home</code> or <code>Path</code> is a path relative to the definition's folder. Every
 * property is also set as a system property.
 */
public class Runner {

	private final PrintStream out;
	private int passed;
	private int failed;

	public Runner(PrintStream out) {
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1 || args.length > 3) {
			System.err.println("usage: java -jar e2e-compiler-test.jar <test definition file [show | accept | move <test case> | remove]"
					+ " | TestCreateAction class>");
			System.exit(2);
		}
		Runner runner = new Runner(System.out);
		try {
			if (args[0].endsWith(".xml")) {
				runner.runDefinition(new File(args[0]), Arrays.copyOfRange(args, 1, args.length));
			} else {
				runner.runCreateAction(args[0]);
			}
		} catch (Exception e) {
			// the dialogs' AWT thread would keep the JVM up
			e.printStackTrace();
			System.exit(2);
		}
		System.exit(runner.report());
	}

	/**
	 * Prints the closing line.
	 *
	 * @return the exit code: 0 when no test failed.
	 */
	public int report() {
		out.println(passed + " passed, " + failed + " failed");
		return failed == 0 ? 0 : 1;
	}

	/**
	 * @param command none to run the tests, or show, accept, move &lt;test case&gt; or remove.
	 */
	public void runDefinition(File definitionFile, String... command) throws Exception {
		Element root = DomUtilities.parse(definitionFile, false, false).getDocumentElement();
		File base = definitionFile.getAbsoluteFile().getParentFile();
		Map<String, String> properties = defaultProperties(base);
		for (Element property : E2ETest.childElements(root, "property")) {
			String name = property.getAttribute("name");
			String value = StringTools.replaceProperties(property.getAttribute("value"), properties);
			if (name.endsWith("folder") || name.endsWith("home") || name.endsWith("Path")) {
				File path = new File(value);
				value = (path.isAbsolute() ? path : new File(base, value)).getPath();
			}
			properties.put(name, value);
			System.setProperty(name, value);
		}
		E2ETestSuite suite = new E2ETestSuite(properties);

		for (Element testCaseElement : E2ETest.childElements(root, "testcase")) {
			E2ETestCase testCase = new E2ETestCase(testCaseElement.getAttribute("name"), suite);
			for (Element testElement : E2ETest.childElements(testCaseElement, "test")) {
				E2ETest test;
				try {
					test = createTest(testElement, testCase);
				} catch (Exception e) {
					failed++;
					out.println("FAILED " + testCase.getName() + "/" + testElement.getAttribute("type") + ": " + e.getMessage());
					continue;
				}
				if (command.length == 0) {
					run(test);
				} else {
					manage(test, command);
				}
			}
		}
	}

	private void manage(E2ETest test, String[] command) throws Exception {
		String name = test.getOwner().getName() + "/" + test.getName();
		List<ResultCompare> compares = test.getResult().getResultCompares();
		// the suite's properties and the test's options; running the test does not change them
		Map<String, String> properties = test.getRunProperties();
		switch (command[0]) {
		case "show":
			junit.framework.TestResult result = run(test);
			List<TestFailure> failures = Collections.list(result.failures());
			failures.addAll(Collections.list(result.errors()));
			for (TestFailure failure : failures) {
				List<ErrorDetail> details = failure.thrownException() instanceof E2EAssert.DetailedAssertionFailedError
						? ((E2EAssert.DetailedAssertionFailedError) failure.thrownException()).getErrorDetails() : Collections.<ErrorDetail>emptyList();
				for (ResultCompare compare : compares) {
					if (details.isEmpty()) {
						print(compare, compare.getTestResult(false, properties));
					}
					for (ErrorDetail detail : details) {
						print(compare, compare.getTestResult(detail, false, properties));
					}
				}
			}
			break;
		case "accept":
			if (!run(test).wasSuccessful()) {
				for (ResultCompare compare : compares) {
					compare.test2Reference(properties);
				}
				out.println("  The output of " + name + " is now its reference.");
			}
			break;
		case "move":
			File referenceFolder = new File(test.getOwner().getParent().getProperties().get("reference.folder"), command[1]);
			for (ResultCompare compare : compares) {
				compare.moveReferenceData(test.getReferenceFolder(), referenceFolder, properties);
			}
			out.println("Moved the reference data of " + name + " to " + referenceFolder);
			break;
		case "remove":
			test.removeOutputData();
			for (ResultCompare compare : compares) {
				compare.removeReferenceData(properties);
			}
			out.println("Removed the output and the reference data of " + name);
			break;
		default:
			throw new IllegalArgumentException("Unknown command " + command[0] + ": show, accept, move <test case> or remove");
		}
	}

	private void print(ResultCompare compare, TestResult result) {
		out.println("  " + compare.getClass().getSimpleName() + " expected:\n" + result.getExpected().replaceAll("(?m)^", "    ").stripTrailing());
		out.println("  " + compare.getClass().getSimpleName() + " actual:\n" + result.getActual().replaceAll("(?m)^", "    ").stripTrailing());
	}

	/**
	 * @return the folders of a suite in the folder: itself as source, reference/ and output/.
	 */
	private static Map<String, String> defaultProperties(File base) {
		Map<String, String> properties = new LinkedHashMap<String, String>();
		properties.put("source.folder", base.getPath());
		properties.put("reference.folder", new File(base, "reference").getPath());
		properties.put("library.output.folder", new File(base, "output").getPath());
		return properties;
	}

	private E2ETest createTest(Element testElement, E2ETestCase testCase) throws ReflectiveOperationException {
		E2ETest test = (E2ETest) TypeFactory.getInstance().getType(testElement.getAttribute("type")).newInstance();
		test.setOwner(testCase);
		if (testElement.hasAttribute("name")) {
			test.getNameOption().setValue(testElement.getAttribute("name"));
		}
		for (Element option : E2ETest.childElements(testElement, "option")) {
			test.setOption(option.getAttribute("name"), option.getAttribute("value"));
		}
		test.readSources(E2ETest.nodeList(E2ETest.childElements(testElement, "source")), false);
		test.createTestResult(testElement);
		setFolders(test);
		return test;
	}

	private void setFolders(E2ETest test) {
		Map<String, String> properties = test.getOwner().getParent().getProperties();
		String testCase = test.getOwner().getName();
		test.setTestFolder(new File(properties.get("library.output.folder"), testCase));
		test.setReferenceFolder(new File(properties.get("reference.folder"), testCase));
	}

	/**
	 * Opens the dialog of a registered "new test" action and runs the tests it creates, each with the compare it
	 * recommends, in the test case "created" of a suite in the working folder.
	 *
	 * @param actionName the action's class name, or its simple name.
	 */
	public void runCreateAction(String actionName) throws Exception {
		String className = null;
		for (String registered : TypeFactory.getInstance().getCreateActions()) {
			if (registered.equals(actionName) || registered.endsWith("." + actionName)) {
				className = registered;
			}
		}
		if (className == null) {
			throw new IllegalArgumentException("No registered create action " + actionName + "; registered: "
					+ TypeFactory.getInstance().getCreateActions());
		}
		TestCreateAction action = (TestCreateAction) Class.forName(className).getDeclaredConstructor().newInstance();
		out.println(action.getDisplayName());
		E2ETest[] tests = action.create(null);
		if (tests == null) {
			out.println("Cancelled: no test created.");
			return;
		}
		File base = new File("").getAbsoluteFile();
		Map<String, String> properties = defaultProperties(base);
		E2ETestCase testCase = new E2ETestCase("created", new E2ETestSuite(properties));
		for (E2ETest test : tests) {
			test.setOwner(testCase);
			out.println("created " + test.getType().getName() + " '" + test.getName() + "'");
			for (Map.Entry<String, ch.e2e.test.options.Option> option : test.getOptions().entrySet()) {
				if (option.getValue().getValue() != null) {
					out.println("  " + option.getKey() + " = " + option.getValue().getValue());
				}
			}
			E2ETestResult result = test.createTestResult(null);
			if (test.getRecommendedCompareType() != null) {
				result.getResultCompares().add((ResultCompare) TypeFactory.getInstance().getType(test.getRecommendedCompareType()).newInstance());
			}
			setFolders(test);
			run(test);
		}
	}

	/**
	 * Runs the test and prints its outcome: its failures with their messages and details.
	 */
	public junit.framework.TestResult run(E2ETest test) {
		junit.framework.TestResult result = new junit.framework.TestResult();
		test.run(result);
		if (result.wasSuccessful()) {
			passed++;
			out.println("PASSED " + test.getOwner().getName() + "/" + test.getName());
			return result;
		}
		failed++;
		out.println("FAILED " + test.getOwner().getName() + "/" + test.getName());
		for (Enumeration<TestFailure> failures = result.failures(); failures.hasMoreElements();) {
			print(failures.nextElement());
		}
		for (Enumeration<TestFailure> errors = result.errors(); errors.hasMoreElements();) {
			print(errors.nextElement());
		}
		return result;
	}

	private void print(TestFailure failure) {
		Throwable thrown = failure.thrownException();
		String message = thrown.getMessage() != null ? thrown.getMessage() : thrown.toString();
		if (!(thrown instanceof junit.framework.AssertionFailedError)) {
			message = thrown.getClass().getName() + ": " + message + (thrown.getStackTrace().length > 0 ? " (at " + thrown.getStackTrace()[0] + ")" : "");
		}
		out.println("  " + (failure.failedTest() instanceof E2ETest ? "" : failure.failedTest() + ": ") + message);
		if (thrown instanceof E2EAssert.DetailedAssertionFailedError) {
			for (ErrorDetail detail : ((E2EAssert.DetailedAssertionFailedError) thrown).getErrorDetails()) {
				out.println("    - " + detail);
			}
		}
	}
}
