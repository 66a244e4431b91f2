/*
 * Runs XSLT tests whose script sums the item prices of order files, then compares each output with
 * a control file; one output matches and one does not.
 */
package ch.e2e.builder.compiler.build;

import static org.junit.Assert.assertTrue;

import ch.e2e.test.Runs;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XsltTestTest {

	/**
	 * Each setting of AbstractXsltTest is read from a property named with this prefix plus the
	 * setting name.
	 */
	private static final String PROPERTY = "ch.e2e.builder.compiler.build.AbstractXsltTest.";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File root;

	@Before
	public void writeScriptAndSources() throws Exception {
		root = folder.getRoot();
		Runs.write(root, "scripts/orders/summary.xsl", "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/order\"><summary customer=\"{@customer}\" total=\"{sum(item/@price)}\"/></xsl:template></xsl:stylesheet>");
		Runs.write(root, "in/a.xml", "<order customer=\"Ann\"><item price=\"3\"/><item price=\"4.5\"/></order>");
		Runs.write(root, "in/b.xml", "<order customer=\"Bob\"><item price=\"10\"/></order>");
		Runs.write(root, "expected/orders/summary.xsl/a.xml", "<summary customer=\"Ann\" total=\"7.5\"/>");
		// The script yields 3 + 4.5 = 7.5 for a.xml, which matches its control file, but 10 for
		// b.xml against the control's 11, so b.xml must fail.
		Runs.write(root, "expected/orders/summary.xsl/b.xml", "<summary customer=\"Bob\" total=\"11\"/>");
	}

	private String run(String tests) throws Exception {
		// Script, source and control folders are relative to the temporary folder, and outputs go
		// to xslt below ${library.output.folder}.
		return Runs.run(root, "<property name=\"" + PROPERTY + "transformerBasePath\" value=\"scripts\"/>"
				+ "<property name=\"" + PROPERTY + "sourcePath\" value=\"in\"/><property name=\"" + PROPERTY + "controlPath\" value=\"expected\"/>"
				+ "<property name=\"" + PROPERTY + "destinationPath\" value=\"${library.output.folder}/xslt\"/>", tests);
	}

	private static String xslt(String script, String source) {
		return "<test type=\"XsltTest\" name=\"" + source + "\"><source name=\"transformerPath\" value=\"orders\"/>"
				+ "<source name=\"transformerScript\" value=\"" + script + "\"/><source name=\"sourceFile\" value=\"" + source + "\"/></test>";
	}

	@Test
	public void transformsTheSourcesAndComparesThemWithTheirControlFiles() throws Exception {
		String output = run(xslt("summary.xsl", "a.xml") + xslt("summary.xsl", "b.xml"));

		assertTrue(output, output.contains("PASSED t/a.xml\nFAILED t/b.xml\n  XML not equal for " + new File(root, "expected/orders/summary.xsl/b.xml")));
		assertTrue(output, output.contains("Expected attribute value '11' but was '10'"));
		// The output of the failing test is still written, laid out as script path, script name
		// and source name.
		assertTrue(new File(root, "output/xslt/orders/summary.xsl/b.xml").isFile());
	}
}
