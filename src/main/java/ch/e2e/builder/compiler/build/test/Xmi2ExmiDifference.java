package ch.e2e.builder.compiler.build.test;

import java.io.File;

import org.custommonkey.xmlunit.Diff;

/**
 * Collects results over many comparisons. identical only ever changes from true to false, so one
 * instance gives the verdict for a whole run.
 */
public class Xmi2ExmiDifference {

	/**
	 * Name of the reference folder. The name is used to display the file names in the message output string.
	 */
	private File referenceFile;

	/**
	 * Name of the test folder. The name is used to display the file names in the message output string.
	 */
	private File testFile;

	/**
	 * Output of the differences.
	 */
	private StringBuffer messages = new StringBuffer();

	/**
	 * Indicator if the configurations are identical. This is set to <code>false</code> if one difference is found.
	 */
	private boolean identical = true;

	public void setReferenceFile(File referenceFile){
		this.referenceFile = referenceFile;
	}

	public void setTestFile(File testFile){
		this.testFile = testFile;
	}

	/**
	 * Add a missing entry name to the differences.
	 *
	 * @param name Name of the missing entry.
	 */
	public void addMissingEntry(String name) {
		// testFile must have been set through setTestFile first, or this throws a
		// NullPointerException.
		messages.append("Missing entry '").append(name).append("' in file ").
				append(testFile.getAbsolutePath()).append(".\n");
		identical = false;
	}

	/**
	 * Add an additional entry name to the differences.
	 *
	 * @param name Name of the additional entry.
	 */
	public void addAdditionalEntry(String name) {
		messages.append("Additional entry '").append(name).
				append("' in file ").append(testFile.getAbsolutePath()).append(" found.\n");
		identical = false;
	}

	/**
	 * Add a Directory Missmatch, hint that a file or a directory got confused.
	 *
	 * @param name                 Name of the entry.
	 * @param directoryInReference Indicator if this is a Directory in reference. If <code>true</code> Directory is in reference and file in test, if <code>false</code> file is in reference and a Directory is in test.
	 */
	public void addDirectoryMissmatch(String name, boolean directoryInReference) {
		// Both referenceFile and testFile must be set. The flag only swaps which path is named as
		// holding the directory.
		messages.append("'").append(name).append("' is directory in '");
		messages.append(directoryInReference ? referenceFile.getAbsolutePath() : testFile.getAbsolutePath());
		messages.append("' and file in '");
		messages.append(directoryInReference ? testFile.getAbsolutePath() : referenceFile.getAbsolutePath());
		messages.append("'.\n");
		identical = false;
	}


	/**
	 * Append the result of the XML compares to the messages. Nothing is appended if the object is identical.
	 *
	 * @param xmlDiff The result of an XML compare.
	 */
	public void appendXMLDiff(Diff xmlDiff) {
		// Identical results append nothing, so toString returns an empty string when every compare
		// matched.
		if (!xmlDiff.identical()) {
			StringBuffer diffMessages = new StringBuffer();
			xmlDiff.appendMessage(diffMessages);
			messages.append(diffMessages).append('\n');
			identical = false;
		}
	}

	/**
	 * Retrieve the status of the differences.
	 *
	 * @return <code>true</code> if the objects are identical, <code>false</code> otherwise.
	 */
	public boolean isIdentical() {
		// Also true when nothing was ever added.
		return identical;
	}

	@Override
	public String toString() {
		return messages.toString();
	}
}
