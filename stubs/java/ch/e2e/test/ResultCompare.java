/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): a check of a test's output.
 */
package ch.e2e.test;

import ch.e2e.test.options.Option;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A check that runs after a test and compares what the test produced.
 */
public interface ResultCompare {

	TypeFactory.Type getType();

	void setType(TypeFactory.Type type);

	String getName();

	Map<String, Option> getOptions();

	/**
	 * Reads the compare's settings from its element in the test definition.
	 */
	void init(Element options);

	void doTest(E2ETest test) throws Exception;

	/**
	 * @return the expected and the actual data of the whole compare.
	 */
	TestResult getTestResult(boolean includeHiddenData, Map<String, String> properties);

	/**
	 * @return the expected and the actual data of one detail of a failure.
	 */
	TestResult getTestResult(ErrorDetail errorDetail, boolean includeHiddenData, Map<String, String> properties);

	/**
	 * Takes what the test produced as the compare's reference data.
	 */
	void test2Reference(Map<String, String> properties) throws IOException;

	/**
	 * Moves the reference data from the test's old reference folder to its new one.
	 */
	void moveReferenceData(File oldReferenceFolder, File newReferenceFolder, Map<String, String> runProperties) throws IOException;

	void removeReferenceData(Map<String, String> properties);
}
