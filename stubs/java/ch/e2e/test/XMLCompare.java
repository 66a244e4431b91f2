/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): the compare of two XML files.
 */
package ch.e2e.test;

import ch.e2e.dom.DomUtilities;
import ch.e2e.io.FileUtilities;
import ch.e2e.test.options.BooleanOption;
import ch.e2e.test.options.CompareFileOption;
import ch.e2e.transformer.TransformerLoadException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Compares a test file with a reference file as XML. With <code>xml.compare.type</code> true (compareType
 * "equal") they must be identical, with false ("notequal") they must differ. Differences in the ignored
 * attributes and anywhere inside the ignored elements (<code>&lt;ignoreAttribute value="..."/&gt;</code>,
 * <code>&lt;ignoreElement value="..."/&gt;</code>) do not count.
 */
public class XMLCompare extends AbstractResultCompare {

	private final List<String> ignoredElements = new ArrayList<String>();
	private final List<String> ignoredAttributes = new ArrayList<String>();

	@Override
	protected void createOptions() {
		addOption("xml.compare.test.file", new CompareFileOption("Test File", "xml.compare.test.file", 1));
		addOption("xml.compare.reference.file", new CompareFileOption("Reference File", "xml.compare.reference.file", 2));
		addOption("xml.compare.type", new BooleanOption("Equal", "Not equal", "xml.compare.type", true, true, 3));
	}

	public void setTestFile(CompareFile testFile) {
		getOption("xml.compare.test.file").setValue(testFile);
	}

	public List<String> getIgnoredElements() {
		return ignoredElements;
	}

	public List<String> getIgnoredAttributes() {
		return ignoredAttributes;
	}

	@Override
	public void init(Element options) {
		super.init(options);
		if (options.hasAttribute("compareType")) {
			getOption("xml.compare.type").setValue(!"notequal".equals(options.getAttribute("compareType")));
		}
		NodeList children = options.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if ("ignoreElement".equals(child.getNodeName())) {
				ignoredElements.add(((Element) child).getAttribute("value"));
			} else if ("ignoreAttribute".equals(child.getNodeName())) {
				ignoredAttributes.add(((Element) child).getAttribute("value"));
			}
		}
	}

	/**
	 * Writes the ignored elements and attributes into the element.
	 */
	public void advancedOptionsToXml(Element parent) {
		for (String element : ignoredElements) {
			Element ignore = parent.getOwnerDocument().createElement("ignoreElement");
			ignore.setAttribute("value", element);
			parent.appendChild(ignore);
		}
		for (String attribute : ignoredAttributes) {
			Element ignore = parent.getOwnerDocument().createElement("ignoreAttribute");
			ignore.setAttribute("value", attribute);
			parent.appendChild(ignore);
		}
	}

	public void doTest(E2ETest test) throws IOException, ParserConfigurationException, SAXException, TransformerException,
			TransformerLoadException, XPathExpressionException {
		Map<String, String> runProperties = test.getRunProperties();
		File testFile = (File) getOptionValue("xml.compare.test.file", runProperties);
		File referenceFile = (File) getOptionValue("xml.compare.reference.file", runProperties);
		E2ETest.assertTrue("Test file " + testFile + " does not exist.", testFile != null && testFile.exists());
		E2ETest.assertTrue("Reference file " + referenceFile + " does not exist.", referenceFile != null && referenceFile.exists());

		E2EDiff diff = new E2EDiff(DomUtilities.parse(referenceFile, false, false), DomUtilities.parse(testFile, false, false),
				new E2EDifferenceEngine(new E2EComparisonController(), ignoredAttributes, ignoredElements), referenceFile.getPath());
		boolean equal = (Boolean) getOptionValue("xml.compare.type", runProperties);
		if (equal && !diff.identical()) {
			E2EAssert.fail("XML not equal for " + referenceFile.getPath(),
					Collections.singletonList(new XMLDiffErrorDetail(diff.getReference(), diff.getMessages())));
		}
		E2ETest.assertFalse("XML equal for " + referenceFile.getPath() + ", a difference was expected.", !equal && diff.identical());
	}

	/**
	 * Copies the test file to the reference file; nothing where one is not set.
	 */
	@Override
	public void test2Reference(Map<String, String> properties) throws IOException {
		File testFile = (File) getOptionValue("xml.compare.test.file", properties);
		File referenceFile = (File) getOptionValue("xml.compare.reference.file", properties);
		if (testFile != null && referenceFile != null) {
			FileUtilities.copyFile(testFile, referenceFile);
		}
	}

	/**
	 * Moves the reference file to the same place under the new folder; nothing where it is not set.
	 */
	@Override
	public void moveReferenceData(File oldReferenceFolder, File newReferenceFolder, Map<String, String> runProperties) throws IOException {
		File referenceFile = (File) getOptionValue("xml.compare.reference.file", runProperties);
		if (referenceFile != null && referenceFile.exists()) {
			File moved = new File(newReferenceFolder, FileUtilities.getRelativePath(referenceFile, oldReferenceFolder));
			moved.getAbsoluteFile().getParentFile().mkdirs();
			Files.move(referenceFile.toPath(), moved.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Utilities.deleteEmptyParents(referenceFile);
		}
	}

	@Override
	public void removeReferenceData(Map<String, String> properties) {
		File referenceFile = (File) getOptionValue("xml.compare.reference.file", properties);
		if (referenceFile != null && referenceFile.delete()) {
			Utilities.deleteEmptyParents(referenceFile);
		}
	}

	@Override
	public TestResult getTestResult(boolean includeHiddenData, Map<String, String> properties) {
		Document test = null;
		Document reference = null;
		try {
			test = DomUtilities.parse((File) getOptionValue("xml.compare.test.file", properties), false, false);
			reference = DomUtilities.parse((File) getOptionValue("xml.compare.reference.file", properties), false, false);
		} catch (Exception e) {
			// a file that can't be read shows as empty
		}
		return getTestResult(test, reference, includeHiddenData, properties);
	}

	/**
	 * @return the serialized reference document as expected and the serialized test document as actual data.
	 */
	public TestResult getTestResult(Document testDocument, Document referenceDocument, boolean includeHiddenData, Map<String, String> properties) {
		return new TestResult(serialize(referenceDocument), serialize(testDocument));
	}

	private static String serialize(Document document) {
		StringWriter writer = new StringWriter();
		try {
			if (document != null) {
				DomUtilities.serialize(writer, document, true);
			}
		} catch (Exception e) {
			// a document that can't be written shows as empty
		}
		return writer.toString();
	}
}
