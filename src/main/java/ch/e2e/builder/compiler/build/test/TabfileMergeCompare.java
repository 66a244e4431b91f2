/*
 * Narrows the repository comparison to an XML diff of entries that ignores the attributes and
 * elements configured for the test. For each matching .tab or .xml entry the parent calls
 * testFileContent, which parses both entries and records the result in the shared
 * RepositoryDifference. For a reported XML difference, getTestResult rereads both documents from
 * the repository files so the difference can be shown.
 */
package ch.e2e.builder.compiler.build.test;

import ch.e2e.dom.DomUtilities;
import ch.e2e.io.ZipUtilities;
import ch.e2e.test.E2EComparisonController;
import ch.e2e.test.E2EDiff;
import ch.e2e.test.E2EDifferenceEngine;
import ch.e2e.test.E2ETest;
import ch.e2e.test.ErrorDetail;
import ch.e2e.test.TestResult;
import ch.e2e.test.XMLDiffErrorDetail;

import java.io.File;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Document;

/**
 * Describes a repository test case which compares only the tab files and uses a xml diff with ignored elements and attributes.
 *
 */
public class TabfileMergeCompare extends RepositoryCompare {
    
    /** The test type key for a Tab file test */
    public final static String KEY         = "TabfileMergeCompare";

    public boolean hasIgnoredDifferences() {
        return true;
    }
    
	public TestResult getTestResult(ErrorDetail errorDetail, boolean includeHiddenData, Map<String, String> properties) {
		TestResult result = null;
		// Only XML diff details are resolved here; every other detail goes to the inherited
		// handling.
		if (errorDetail instanceof XMLDiffErrorDetail) {
			// A result already stored on the detail is reused without reopening the archives.
			if (errorDetail.getTestResult() == null) {
				String filename = ((XMLDiffErrorDetail) errorDetail).getFile();
				File referenceFile = (File) this.getOptionValue("xml.compare.reference.file", properties);
				File testFile = (File) this.getOptionValue("xml.compare.test.file", properties);
				
	            Document testDocument = null;
	            Document referenceDocument = null;
	            
	            try {
		            // The test entry is tried first with forward slashes and then under the name
		            // as stored, since the separators can differ; if both fail the document stays
		            // null.
		            testDocument = ZipUtilities.getZippedDocumentFromFile(testFile, filename.replace('\\', '/'));
	            } catch(Exception e) {
	            	try {
		            	testDocument = ZipUtilities.getZippedDocumentFromFile(testFile, filename);
	            	} catch (Exception ex) {
	            		// ignore
	            	}
	            }
	            try {
		            // The reference entry is looked up only under the stored name, which came from
		            // the reference entry itself; on failure the document stays null.
		            referenceDocument = ZipUtilities.getZippedDocumentFromFile(referenceFile, filename);
	            } catch (Exception e) {
	            	// ignore
	            }
	            // Either document may be null here when reading it failed.
	            return this.getTestResult(testDocument, referenceDocument, includeHiddenData, properties);
			} else {
				result = errorDetail.getTestResult();
			}
		} else {
			result = super.getTestResult(errorDetail, includeHiddenData, properties);
		}
		return result;
    }
	
	/**
	 * Executes the comparison of two files using an xml diff.
	 * 
	 * @see ch.e2e.builder.compiler.build.test.RepositoryCompare#testFileContent(java.util.zip.ZipFile, java.util.zip.ZipEntry, java.util.zip.ZipFile, java.util.zip.ZipEntry, ch.e2e.builder.compiler.build.test.RepositoryDifference)
	 */
	protected void testFileContent(ZipFile referenceFile, ZipEntry referenceEntry, ZipFile testFile, ZipEntry testEntry, RepositoryDifference diff) {
		Document referenceDocument = createDocumentFromEntry(referenceFile, referenceEntry, "reference");
		Document testDocument = createDocumentFromEntry(testFile, testEntry, "test");
		// The reference entry name labels the diff, and it is the name getTestResult later reads
		// back from the detail.
		compareDocuments(testDocument, referenceDocument, referenceEntry.getName(), diff);
	}

	protected void createOptions() {
		super.createOptions();
		String defaultName = "Compare tabfiles";
		this.getNameOption().setDependencyString(defaultName);
		this.getNameOption().setDefaultValue(defaultName);
	}

	protected String getKey() {
	    return KEY;
    }

	private void compareDocuments(Document testDocument, Document referenceDocument, String referenceName, RepositoryDifference diff) {
		// A null document means parsing failed, and nothing is added to the diff for this entry.
		if (referenceDocument == null || testDocument == null) {
			return;
		}
	    E2EComparisonController controller = new E2EComparisonController();
	    // A new controller and difference engine are built for each entry, using the currently
	    // configured ignored attributes and elements.
	    E2EDiff xmlDiff = new E2EDiff(referenceDocument, testDocument, new E2EDifferenceEngine(controller, getIgnoredAttributes(), getIgnoredElements()), referenceName);
	    diff.appendXMLDiff(xmlDiff);
    }

	private Document createDocumentFromEntry(ZipFile zipFile, ZipEntry zipEntry, String source) {
		Document document = null;
		try {
			document = DomUtilities.parse(zipFile.getInputStream(zipEntry), false, false, false);
		} catch (Exception e) {
			// Any read or parse error is passed to E2ETest.fail naming the side and entry; if fail
			// returns, the method returns null.
			E2ETest.fail("Could not read " + source + " entry '" + zipEntry.getName() + "' from '"+ zipFile.getName() + "'");
		}
		return document;
    }
	
}
