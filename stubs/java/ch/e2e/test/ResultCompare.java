/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): a check of a test's output.
 */
package ch.e2e.test;

import ch.e2e.test.options.Option;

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
}
