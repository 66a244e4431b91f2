/*
 * Compares a service test's error file with an empty error list. doTest reads the file named by
 * the test file option, parses it and fails with one error detail per child of the Errorlist root.
 * getTestResult pairs an empty Errorlist as the expected text with the serialized file as the
 * actual text, and the toXml methods write the option inside an element named for this comparer or
 * named options.
 */
package ch.e2e.builder.compiler.net.test;

import ch.e2e.dom.DomUtilities;
import ch.e2e.test.AbstractResultCompare;
import ch.e2e.test.E2EAssert;
import ch.e2e.test.E2ETest;
import ch.e2e.test.ErrorDetail;
import ch.e2e.test.TestResult;
import ch.e2e.test.options.FileOption;
import ch.e2e.test.options.Option;
import ch.e2e.transformer.TransformerLoadException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ServiceTestResultCompare extends AbstractResultCompare {
	public static final String KEY_OPTION_TEST_FILE = "service.test.compare.test.file";

	public void doTest(E2ETest test) throws IOException, ParserConfigurationException, SAXException, TransformerException, TransformerLoadException, XPathExpressionException {
		File testFile = (File) getOptionValue(KEY_OPTION_TEST_FILE, test.getRunProperties());
		E2ETest.assertNotNull("Option '" + KEY_OPTION_TEST_FILE + "' is not set.", testFile);
		E2ETest.assertTrue("File " + testFile.getAbsolutePath() + " does not exists.", testFile.exists());
		Document testDocument = DomUtilities.parse(testFile, false, false, false);
		// Every child element of a root named Errorlist counts as an error, so a file whose root
		// has another name, or that has no children, passes.
		NodeList errorNodeList = (NodeList) DomUtilities.evaluate(testDocument, "/Errorlist/*", XPathConstants.NODESET);
		
		if (errorNodeList.getLength() > 0) {
			ArrayList<ErrorDetail> errorList = new ArrayList<ErrorDetail>();
			for (int i = 0; i < errorNodeList.getLength(); i++) {
				Node childNode = errorNodeList.item(i);
				// The text of each child's code attribute becomes one error detail.
				String code = childNode.getAttributes().getNamedItem("code").getTextContent();
				errorList.add(new ErrorDetail(code));
			}
			E2EAssert.fail("Deployment unsuccessful", errorList);
		}
	}

	/**
	 * The expected text is always an empty Errorlist; the actual text is the serialized file, or
	 * an empty string when the file is unset, cannot be parsed or cannot be serialized.
	 */
	public TestResult getTestResult(boolean includeHiddenData, Map<String, String> properties) {
		Document testDocument = getTestDocument(properties);
		StringWriter testData = new StringWriter();
		if (testDocument != null) {
			try {
				DomUtilities.serialize(testData, testDocument, true);
			} catch (Exception e) {
			}
		}
		return new TestResult("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Errorlist/>", testData.toString());
	}

	protected void createOptions() {
		addOption(KEY_OPTION_TEST_FILE, new FileOption("Test file", 0));
	}
	
	/**
	 * Builds an options element and adds the type name only when includeType is true.
	 */
	public Element optionsToXml(boolean includeType, Document ownerDocument) {
		Element result = toXml(ownerDocument, "options"); //$NON-NLS-1$
		if (includeType) {
			result.setAttribute("type", getType().getName()); //$NON-NLS-1$
		}
		return result;
	}
	/* (non-Javadoc)
	 * @see ch.e2e.test.ResultCompare#toXml(org.w3c.dom.Element)
	 */
	public void toXml(Element parent) {
		Element result = toXml(parent.getOwnerDocument(), "ServiceTestResultCompare"); 
		parent.appendChild(result);
	}
	
	/**
	 * The name attribute is written only when the name is non-null and non-empty; the test file
	 * option then writes itself into the element.
	 */
	private Element toXml(Document parent, String name) {
		Element result = parent.createElement(name); 
		if (getName() != null && getName().length() > 0) {
			result.setAttribute("name", getName()); 
		}
		((Option)getOptions().get(KEY_OPTION_TEST_FILE)).toXml(result);
		return result;
	}
	
	protected Document getTestDocument(Map<String, String> properties) {
		File testFile = (File) getOptionValue(KEY_OPTION_TEST_FILE, properties);
		return getDocument(testFile);
	}

	/**
	 * Returns null for a null file or for any parse failure instead of throwing.
	 */
	private Document getDocument(File testFile) {
		Document document = null;
		try {
			if (testFile != null) {
				document = DomUtilities.parse(testFile, false, false, false);
			}
		} catch (Exception e) {
		}
		return document;
	}
}
