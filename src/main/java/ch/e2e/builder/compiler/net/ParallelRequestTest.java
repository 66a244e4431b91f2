/*
 * Runs one HTTP request against a configured service as a JUnit test and checks the XML response
 * against a control file. runTest reads the request body from requestsDir, expands stored
 * variables into it, sends it through BridgeServiceCommandAction and writes the response to a log
 * file named after the test. It then compares that log with the file of the same name in
 * controlDir, skipping the configured ignored attributes and elements. A VariableStore is set up
 * from the variable name, and an XPath extracts a value from the response into it, so setVariable
 * and setVariableXPath must be called before the test runs.
 */
package ch.e2e.builder.compiler.net;

import ch.e2e.dom.DomUtilities;
import ch.e2e.io.FileUtilities;
import ch.e2e.resource.Properties;
import ch.e2e.test.E2EComparisonController;
import ch.e2e.test.E2EDiff;
import ch.e2e.test.E2EDifferenceEngine;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import junit.framework.TestCase;

import org.custommonkey.xmlunit.XMLAssert;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ParallelRequestTest extends TestCase {

	private String method;
	private String protocol;
	private String host;
	private Integer port;
	private String urlPath;
	private String requestFilename;
	private File requestsDir;
	private File controlDir;
	private File logDir;
	private Collection<String> ignoredAttributes;
	private Collection<String> ignoredElements;
	private File header;
	private String variable;
	private String variableXPath;

	ParallelRequestTest(String nameAppendix, String method, String protocol, String host, Integer port, String urlPath, String requestFilename, File requestsDir, File controlDir, File logDir, Collection<String> ignoredAttributes, Collection<String> ignoredElements, File header) {
		super(nameAppendix);
		this.method = method;
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.urlPath = urlPath;
		this.requestFilename = requestFilename;
		this.requestsDir = requestsDir;
		this.controlDir = controlDir;
		this.logDir = logDir;
		this.ignoredAttributes = ignoredAttributes;
		this.ignoredElements = ignoredElements;
		this.header = header;
	}

	protected void runTest() throws Throwable {

		String request = null;
		// The store is backed by "<variable>.store" in logDir when a variable name is set, and
		// gets null when the name is null or empty.
		final VariableStore variableStore = new VariableStore(variable != null && !variable.isEmpty() ? new File(logDir, variable + ".store") : null);
		// GET requests send no body, so the request file is read only for other methods; if the
		// file does not exist, request stays null and no content is sent.
		if (!method.equalsIgnoreCase(BridgeServiceCommandAction.HTTP_GET)) {
			File requestFile = new File(requestsDir, requestFilename);
			if (requestFile.exists()) {
				StringWriter os = new StringWriter();
				FileUtilities.copy(new InputStreamReader(new FileInputStream(requestFile), "UTF-8"), os);
				request = variableStore.expandVariables(os.toString());
			}
		}
		BridgeServiceCommandAction action = new BridgeServiceCommandAction();
		Map additionalHeaders = null;
		// Without a header file, the request carries X-Bridge: NoErrorReturn; a header file
		// replaces this default entirely with its own properties.
		if (header == null) {
			additionalHeaders = new HashMap<>();
			additionalHeaders.put("X-Bridge","NoErrorReturn");
		} else {
			additionalHeaders = new Properties(header);
		}
		InputStream rawResult = action.configureService(method, protocol, host, port, urlPath, request, additionalHeaders);
		BufferedInputStream result = new BufferedInputStream(rawResult);
		result.mark(1000000);
		String logFilename = getName() + ".log";

		// The log file name also locates the control file, e.g. test "order" writes
		// logDir/order.log and is compared with controlDir/order.log; mkdirs creates logDir if it
		// is missing.
		File logfile = new File(logDir, logFilename);
		logfile.delete();
		logfile.getParentFile().mkdirs();
		boolean logFileEmpty = true;
		byte buffer[] = new byte[10000];
		try (FileOutputStream logStream = new FileOutputStream(logfile)) {
			int n = 0;
			// The response is copied in chunks of at most 10000 bytes, and any byte read marks the
			// log as non-empty.
			while ((n = result.read(buffer)) != -1) {
				logFileEmpty = false;
				logStream.write(buffer, 0, n);
			}
		}

		// An empty response skips both the variable extraction and the comparison, so the test
		// passes without needing a control file.
		if (!logFileEmpty) {
			variableStore.extractVariableValue(variableXPath, variable, new FileInputStream(logfile));

			// compare files
			File controlFile = new File(controlDir, logFilename);
			assertEqualFiles(controlFile, logfile);
		}
	}

	/**
	 * Verify that the control file and the log file are equal.
	 *
	 * @param controlFile The expected response.
	 * @param responseFile The logged response of the service.
	 * @throws IOException if a file could not be read.
	 * @throws ParserConfigurationException if no XML parser could be created.
	 * @throws SAXException if a file could not be parsed.
	 */
	private void assertEqualFiles(File controlFile, File responseFile) throws IOException, ParserConfigurationException, SAXException {
		// check if both files exists and if so if they are identical XML
		assertTrue(getName() + ": Control file " + controlFile.getAbsolutePath() + " does not exists.",
				controlFile.exists());
		// Both existence checks run before parsing, so a missing file fails with its path and not
		// with a parser error.
		assertTrue(getName() + ": Response file " + responseFile.getAbsolutePath() + " does not exists.",
				responseFile.exists());
		Document controlDocument = DomUtilities.parse(controlFile, false, false);
		Document destinationDocument = DomUtilities.parse(responseFile, false, false);
		E2EComparisonController controller = new E2EComparisonController();
		// Differences in the ignored attributes and elements are not counted, so only the
		// remaining XML must be identical.
		E2EDifferenceEngine diffEngine = new E2EDifferenceEngine(controller, ignoredAttributes,
				ignoredElements);
		E2EDiff diff = new E2EDiff(controlDocument, destinationDocument, diffEngine, controlFile.getAbsolutePath());
		XMLAssert.assertXMLIdentical(getName() + ": " + "XML not equal for " + controlFile.getAbsolutePath(), diff,
				true);
	}

	/**
	 * Has effect only if called before runTest, where the name decides whether a store file is
	 * used.
	 */
	void setVariable(String variable) {
		this.variable = variable;
	}

	void setVariableXPath(String variableXPath) {
		this.variableXPath = variableXPath;
	}

	@Override
	public String toString(){
		return getName();
	}


}
