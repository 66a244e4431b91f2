package ch.e2e.builder.compiler.build.test;

import ch.e2e.dom.DomUtilities;
import ch.e2e.io.FileUtilities;
import ch.e2e.test.E2EComparisonController;
import ch.e2e.test.E2EDiff;
import ch.e2e.test.E2EDifferenceEngine;
import ch.e2e.test.E2ETest;
import ch.e2e.test.XMLCompare;
import ch.e2e.test.options.BooleanOption;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Test case to compare generated <code>.bxmi</code> files with control files.
 */
public class Xmi2ExmiCompare extends XMLCompare {

	/**
	 * The folder where generated files resides.
	 */
	private File sourceFolder;

	/**
	 * Root of the control tree. Each .bxmi file found under it names, by its path relative to this
	 * folder, the generated file to compare under sourceFolder. It stays null unless init finds
	 * exactly one "control" element.
	 */
	private File controlFolder;

	/**
	 * Perform the test.
	 * <p/>
	 * For all <code>.bxmi</code> files in the control folder the file with the same relative path in the
	 * <code>sourceFolder</code> will be loaded and compared. If the option <code>xml.compare.type</code> is
	 * '<code>true</code>' the test succeeds only if all generated files are identical to the corresponding control
	 * files, otherwise it succeeds only if at least one difference is found.
	 *
	 * @param test The calling test context.
	 */
	@Override
	public void doTest(E2ETest test) throws IOException, ParserConfigurationException, SAXException {
		File[] controlFiles = FileUtilities.getFileList(controlFolder, new FileFilter() {

			@Override
			public boolean accept(File file) {
				return file.getName().endsWith(".bxmi");
			}
		}, true);
		// An empty or unreadable control folder would otherwise yield no comparisons and pass as
		// identical.
		E2ETest.assertFalse("No control files found in '" + controlFolder.getAbsolutePath() + "'.", controlFiles.length == 0);
		Xmi2ExmiDifference diff = new Xmi2ExmiDifference();
		for (File controlFile : controlFiles) {
			// Example: control/a/b.bxmi maps to source/a/b.bxmi. If that file is absent,
			// FileReader throws instead of a difference being recorded.
			File testFile = new File(sourceFolder, FileUtilities.getRelativePath(controlFile, controlFolder));
			compareFiles(testFile, controlFile, diff);
		}
		// The option must exist and be a BooleanOption, otherwise this cast or lookup fails. A
		// value of false inverts the test, so it passes only when some difference exists.
		if ((Boolean) ((BooleanOption) getOptions().get("xml.compare.type")).getValue()) {
			E2ETest.assertTrue(diff.toString(), diff.isIdentical());
		} else {
			E2ETest.assertFalse(diff.toString(), diff.isIdentical());
		}
	}

	@Override
	public void init(Element options) {
		super.init(options);
		NodeList sourceFolders = options.getElementsByTagName("source");
		// Only a single "source" element is accepted. Zero or several leave sourceFolder
		// unchanged.
		if (sourceFolders != null && sourceFolders.getLength() == 1)
			sourceFolder = new File(((Element) sourceFolders.item(0)).getAttribute("folder"));
		NodeList controlFolders = options.getElementsByTagName("control");
		if (controlFolders != null && controlFolders.getLength() == 1)
			controlFolder = new File(((Element) controlFolders.item(0)).getAttribute("folder"));
	}

	@Override
	public void setGlobalTestOptions(Element options) {
		super.setGlobalTestOptions(options);
	}

	/**
	 * Compare the two XML files.
	 *
	 * @param testFile The generated file.
	 * @param controlFile The control file.
	 * @param diff Collector of the differences found.
	 */
	private void compareFiles(File testFile, File controlFile, Xmi2ExmiDifference diff) throws IOException, ParserConfigurationException, SAXException {
		Document referenceDocument = DomUtilities.parse(new FileReader(controlFile), false, false, false);
		Document testDocument = DomUtilities.parse(new FileReader(testFile), false, false, false);
		E2EComparisonController controller = new E2EComparisonController();
		// Attributes and elements that the base class configures as ignored do not count as
		// differences. The control file name labels the messages.
		E2EDiff xmlDiff = new E2EDiff(referenceDocument, testDocument, new E2EDifferenceEngine(
				controller, getIgnoredAttributes(), getIgnoredElements()), controlFile.getName());
		diff.appendXMLDiff(xmlDiff);
	}
}
