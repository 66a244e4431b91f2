package ch.e2e.builder.compiler.build.test;

import ch.e2e.io.FileUtilities;
import ch.e2e.test.E2EAssert;
import ch.e2e.test.E2ETest;
import ch.e2e.test.ErrorDetail;
import ch.e2e.test.TestResult;
import ch.e2e.test.Utilities;
import ch.e2e.test.XMLCompare;
import ch.e2e.test.options.BooleanOption;
import ch.e2e.test.options.FileOption;
import ch.e2e.test.options.Option;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Implementation of a compare for the binary file of a repository (zip archive).
 * 
 * <p>
 * 
 * The implementation validates first if a file is missing or if there are additional files. Then it compares the
 * .tab and .xml files with the same name in both repositories. The content comparison can be extended by overwriting
 * the method testFileContent.
 * 
 * 
 */
public class RepositoryCompare extends XMLCompare {

	/** The test type key for a Repository test */
	public final static String KEY         = "RepositoryCompare";

	/**
	 * Creates a new instance of RepositoryCompare.
	 */
	public RepositoryCompare() {
		super();
	}

	/**
	 * Both options must resolve to a File. A path that does not exist is not rejected here;
	 * RepositoryDifference records it as a difference.
	 */
	public void doTest(E2ETest test) throws IOException, ParserConfigurationException, SAXException {
		File testRepository = (File) this.getOptionValue("xml.compare.test.file", test.getRunProperties());
		File referenceRepository = (File) this.getOptionValue("xml.compare.reference.file", test.getRunProperties());
		E2ETest.assertFalse("Could not find the testRepository definition.", testRepository == null);
		E2ETest.assertFalse("Could not find the referenceRepository definition.", referenceRepository == null);
		doCompare(testRepository, referenceRepository, test.getRunProperties());
	}

	/**
	 * Initializes the object and the options, based on the XML element.
	 * 
	 * @param options
	 *            the XML element configuring the test type
	 */
	public void init(Element options) {
		super.init(options);
	}

	public void setGlobalTestOptions(Element options) {
		super.setGlobalTestOptions(options);
	}

	/**
	 * Returns an XML DOM representation of the state of the test type.
	 * 
	 * @param parent
	 *            the parent document node
	 */
	public void toXml(Element parent) {
		Element result = this.toXml(parent.getOwnerDocument(), this.getKey());
		parent.appendChild(result);
	}

	/**
	 * Returns the identifier for the test type.
	 * 
	 * @return the name
	 */
	protected String getKey() {
		return KEY;
	}

	/**
	 * Returns and XML DOM representation of the test type options.
	 * 
	 * @param includeType
	 *            if <code>true</code>, the type attribute of the options DOM element will be set accordingly; if
	 *            <code>false</code>, the attribute will not be set
	 * @param ownerDocument
	 *            the owner document for the created elements
	 * @return the options element
	 */
	public Element optionsToXml(boolean includeType, Document ownerDocument) {
		Element result = this.toXml(ownerDocument, "options");
		if (includeType) {
			result.setAttribute("type", this.getType().getName());
		}
		return result;
	}

	/**
	 * Lists the entry names of both repositories, sorted and one per line, with htdocs/svg entries
	 * left out. Unlike compareFiles, directory entries are listed too. A null or missing file
	 * gives an empty string.
	 */
	public TestResult getTestResult(boolean includeHiddenData, Map<String, String> properties) {
		StringBuilder testData = new StringBuilder();
		StringBuilder referenceData = new StringBuilder();
		File referenceFile = (File) this.getOptionValue("xml.compare.reference.file", properties);
		this.fillRepositoryData(referenceFile, referenceData);
		File testFile = (File) this.getOptionValue("xml.compare.test.file", properties);
		this.fillRepositoryData(testFile, testData);
		return new TestResult(referenceData.toString(), testData.toString());
	}

	/**
	 * Makes the current test repository the new reference by copying it onto the reference path.
	 */
	public void test2Reference(Map<String, String> properties) throws IOException {
		FileUtilities.copyFile((File) this.getOptionValue("xml.compare.test.file", properties), (File) this.getOptionValue("xml.compare.reference.file",
				properties));
	}


	/**
	 * Every recorded difference counts, so nothing is reported as ignored.
	 */
	public boolean hasIgnoredDifferences() {
		return false;
	}

	/**
	 * Moves the reference data from one folder to the other folder. Changes (if necessary) the reference file name.
	 * 
	 * @param oldReferenceFolder
	 *            the old folder
	 * @param newReferenceFolder
	 *            the new folder
	 */
	public void moveReferenceData(File oldReferenceFolder, File newReferenceFolder, Map<String, String> runProperties) {
		File referenceFile = (File) this.getOptionValue("xml.compare.reference.file", runProperties);
		if (referenceFile != null) {
			// The reference keeps its path relative to the old folder, placed under the new
			// folder.
			String path = FileUtilities.getRelativePath(referenceFile, oldReferenceFolder);
			
			File newReferenceFile = new File(newReferenceFolder, path);
			// An existing target is removed first, because File.renameTo onto an existing file
			// depends on the platform.
			if (newReferenceFile.exists()) {
				newReferenceFile.delete();
			} else {
				newReferenceFile.getParentFile().mkdirs();
			}
			
			// The option points to the new location only if the rename succeeded.
			if (referenceFile.renameTo(newReferenceFile)) {
				this.getOption("xml.compare.reference.file").setValue(newReferenceFile);
			} else {
				System.out.println("Could not move " + referenceFile + " to " + newReferenceFile);
			}
			Utilities.deleteEmptyParents(referenceFile);
		}
	}

	/**
	 * Removes the reference data.
	 */
	public void removeReferenceData(Map<String, String> properties) {
		File referenceFile = (File) this.getOptionValue("xml.compare.reference.file", properties);
		// Empty parent folders are pruned only after the file was actually deleted.
		if (referenceFile != null && referenceFile.delete()) {
			Utilities.deleteEmptyParents(referenceFile);
		}
	}

	protected void createOptions() {
		super.createOptions();

		// If super.createOptions already registered this option, its index is reused so the
		// replacement keeps its place. Otherwise test and reference take positions 1 and 2.
		int index = this.getOptionIndex("xml.compare.test.file");
		FileOption testFile = new FileOption("Test Repository", "xml.compare.test.file", index == -1 ? 1 : index);
		testFile.setDirectory(false);
		testFile.addFileExtension("rep", "E2E Bridge Repository");
		this.addOption("xml.compare.test.file", testFile);
		
		index = this.getOptionIndex("xml.compare.reference.file");
		FileOption referenceFile = new FileOption("Reference Repository", "xml.compare.reference.file", index == -1 ? 2 : index);
		referenceFile.setDirectory(false);
		referenceFile.addFileExtension("rep", "E2E Bridge Repository");
		this.addOption("xml.compare.reference.file", referenceFile);

		// Relies on the superclass having created xml.compare.type as a BooleanOption.
		BooleanOption compare = (BooleanOption) this.getOption("xml.compare.type");
		compare.setTrueName("Compare equal");
		compare.setFalseName("Compare not equal");
		
		// The default test name follows the test file name through the ${...} placeholder.
		String defaultName = "Compare ${xml.compare.test.file.name}";
		this.getNameOption().addDependency("xml.compare.test.file");
		this.getNameOption().setDependencyString(defaultName);
		this.getNameOption().setDefaultValue(defaultName);
	}

	/**
	 * Executes the comparison of the two repositories.
	 * 
	 * @param testFile
	 *            the test repository
	 * @param referenceFile
	 *            the reference repository
	 * @param runProperties
	 *            the run properties of the test
	 * @throws IOException
	 */
	protected void doCompare(File testFile, File referenceFile, Map<String, String> runProperties) throws IOException {
		// Constructing the difference first records any missing repository. Entries are scanned
		// only when both files exist.
		RepositoryDifference diff = new RepositoryDifference(referenceFile, testFile);
		if (testFile.exists() && referenceFile.exists()) {
			compareFiles(testFile, referenceFile, diff);
		}
		
		// true means the repositories are expected to be equal.
		boolean equal = (Boolean) getOptionValue("xml.compare.type", runProperties);
		
		ArrayList<ErrorDetail> errorDetails = new ArrayList<ErrorDetail>();
		errorDetails.addAll(diff.getMessages());
		errorDetails.addAll(diff.getXmlDiffs());
		// The XOR fails the test when equality is expected but differences exist, or when
		// inequality is expected but the repositories are identical.
		E2EAssert.assertFalse(referenceFile.getName() + " repositories are not identical", errorDetails, equal ^ diff.isIdentical());
	}

	/**
	 * Template method for the comparison of the both files in the two zip archives.
	 * 
	 * @param referenceFile
	 *            the reference zip archive
	 * @param referenceEntry
	 *            the entry in the reference zip archive
	 * @param testFile
	 *            the test zip archive
	 * @param testEntry
	 *            the entry in the test zip archive
	 * @param diff
	 *            the class to store the differences
	 */
	protected void testFileContent(ZipFile referenceFile, ZipEntry referenceEntry, ZipFile testFile,ZipEntry testEntry, RepositoryDifference diff) {
	}

	/**
	 * Backslashes become forward slashes, and the TreeSet sorts the names and merges duplicates.
	 * An IOException is only printed, which can leave data partly filled.
	 */
	private void fillRepositoryData(File file, StringBuilder data) {
		if (file != null && file.exists()) {
			ZipFile repository = null;
			try {
				repository = new ZipFile(file);
				
				Enumeration<? extends ZipEntry> entries = repository.entries();
				TreeSet<String> entriesSet = new TreeSet<String>();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					String name = entry.getName().replace('\\', '/');
					if (!name.startsWith("htdocs/svg")) {
						entriesSet.add(name);
					}
				}
				
				for (String name : entriesSet) {
					data.append(name).append('\n');
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (repository != null) {
					try {
						repository.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private Element toXml(Document parent, String name) {
		Element result = parent.createElement(name);
		if (this.getName() != null && this.getName().length() > 0) {
			result.setAttribute("name", this.getName());
		}
		BooleanOption compareType = (BooleanOption) this.getOptions().get("xml.compare.type");
		// An unset compare type falls back to the option default.
		Boolean value = compareType.getValue() == null ? (Boolean) compareType.getDefaultValue() : (Boolean) compareType.getValue(); 
		if (value) {
			result.setAttribute("compareType", "equal");
		} else {
			result.setAttribute("compareType", "notequal");
		}
		((Option) this.getOptions().get("xml.compare.reference.file")).toXml(result);
		((Option) this.getOptions().get("xml.compare.test.file")).toXml(result);
		this.advancedOptionsToXml(result);

		return result;
	}

	/**
	 * Scans the repositories, and compares the content of the files with the same name in the two repositories.
	 * 
	 * @param testFile
	 *            the test repository
	 * @param referenceFile
	 *            the reference repository
	 * @throws IOException
	 */
	private void compareFiles(File testFile, File referenceFile, RepositoryDifference diff) throws IOException {
		// Only the reference archive is walked. A test entry is looked up under the raw name, then
		// the forward-slash name, then the backslash name, so archives written with either
		// separator match. Content is compared only for .tab and .xml entries. The test archive is
		// opened first, so it is still closed in finally if opening the reference fails.
		ZipFile reference = null;
		ZipFile test = null;
		try {
			test = new ZipFile(testFile);
			reference = new ZipFile(referenceFile);

			Enumeration<? extends ZipEntry> referenceEntries = reference.entries();
			ArrayList<String> entryNames = new ArrayList<String>();
			while (referenceEntries.hasMoreElements()) {
				ZipEntry referenceEntry = referenceEntries.nextElement();
				if (!referenceEntry.isDirectory()) {
					String referenceName = referenceEntry.getName().replace('\\', '/');
					if (!referenceName.startsWith("htdocs/svg")) {
						// The normalized name is stored so findAdditionalEntries matches
						// regardless of separator.
						entryNames.add(referenceName);
						ZipEntry testEntry = test.getEntry(referenceEntry.getName());
						if (testEntry == null) {
							testEntry = test.getEntry(referenceName);
						}
						if (testEntry == null) {
							testEntry = test.getEntry(referenceEntry.getName().replace('/', '\\'));
						}
						if (testEntry == null) {
							diff.addMissingEntry(referenceEntry.getName());
						} else if (testEntry.getName().endsWith(".tab") || testEntry.getName().endsWith(".xml")) {
							compareEntries(reference, referenceEntry, test, testEntry, diff);
						}
					}
				}
			}
			findAdditionalEntries(test, entryNames, diff);
		} finally {
			if (test != null) {
				test.close();
			}
			if (reference != null) {
				reference.close();
			}
		}
	}

	private void findAdditionalEntries(ZipFile test, ArrayList<String> entryNames, RepositoryDifference diff) {
	    // Reports, under its raw name, each test file whose normalized name is not among the
	    // reference names. htdocs/svg and directory entries are skipped.
	    Enumeration<? extends ZipEntry> testEntries = test.entries();
	    while (testEntries.hasMoreElements()) {
	    	ZipEntry testEntry = testEntries.nextElement();
	    	String name = testEntry.getName().replace('\\', '/');
			if (!name.startsWith("htdocs/svg") && !testEntry.isDirectory() && !entryNames.contains(name)) {
	    		diff.addAdditionalEntry(testEntry.getName());
	    	}
	    }
    }

	private void compareEntries(ZipFile referenceFile, ZipEntry referenceEntry, ZipFile testFile, ZipEntry testEntry, RepositoryDifference diff) {
		if (referenceEntry.isDirectory() && !testEntry.isDirectory()) {
			diff.addDirectoryMissmatch(referenceEntry.getName(), true);
		} else if (!referenceEntry.isDirectory() && testEntry.isDirectory()) {
			diff.addDirectoryMissmatch(referenceEntry.getName(), false);
		} else if (!referenceEntry.isDirectory()) {
			testFileContent(referenceFile, referenceEntry, testFile, testEntry, diff);
		}
	}

}
