/*
 * Collects the differences found while comparing a reference repository with a test repository,
 * either as text messages or as XML diff details, and keeps one flag that turns false once any
 * difference is recorded. The constructor already records a message for each of the two files that
 * does not exist. Callers add findings through the add and append methods, then read isIdentical,
 * getMessages and getXmlDiffs.
 */
package ch.e2e.builder.compiler.build.test;

import ch.e2e.test.E2EDiff;
import ch.e2e.test.ErrorDetail;
import ch.e2e.test.XMLDiffErrorDetail;

import java.io.File;
import java.util.ArrayList;

/**
 * Container for the differences between two repositories.
 * 
 */
public class RepositoryDifference {
    private File referenceFile;
    private File testFile;
    private ArrayList<ErrorDetail<String>> messages = new ArrayList<ErrorDetail<String>>();
    private ArrayList<XMLDiffErrorDetail> xmlDiffs = new ArrayList<XMLDiffErrorDetail>();
    /**
     * Starts true; the constructor, each add method and a non-identical XML diff can set it to
     * false, and nothing in this class sets it back.
     */
    private boolean identical = true;
    
	/**
	 * Both arguments must be non-null, since exists is called on each of them.
	 */
	public RepositoryDifference(File referenceFile, File testFile) {
    	this.referenceFile = referenceFile;
    	if (!referenceFile.exists()) {
    		messages.add(new ErrorDetail<String>("The reference repository '" + referenceFile.getAbsolutePath() + "' does not exists."));
    		identical = false;
    	}
    	this.testFile = testFile;
    	if (!testFile.exists()) {
    		messages.add(new ErrorDetail<String>("The test repository '" + testFile.getAbsolutePath() + "' does not exists."));
    		identical = false;
    	}
    }

	public void addMissingEntry(String name) {
		messages.add(new ErrorDetail<String>("Missing entry '" + name + "' in test repository."));
	    identical = false;
    }

	public void addAdditionalEntry(String name) {
		messages.add(new ErrorDetail<String>("Additional entry '" + name + "' in test repository found."));
		identical = false;
    }

	public void addDirectoryMissmatch(String name, boolean directoryInReference) {
		// When directoryInReference is true the reference path is named as holding the directory
		// and the test path as holding the file; false swaps the two paths.
		messages.add(new ErrorDetail<String>("'" + name + "' is directory in '" + (directoryInReference ? referenceFile.getAbsolutePath() : testFile.getAbsolutePath()) + 
	                                     "' and file in '" + (directoryInReference ? testFile.getAbsolutePath() : referenceFile.getAbsolutePath()) + "'."));
		identical = false;
    }

	public void appendXMLDiff(E2EDiff xmlDiff) {
		// Identical diffs are dropped, so xmlDiffs holds only diffs that found a difference.
		if (!xmlDiff.identical()) {
	        xmlDiffs.add(new XMLDiffErrorDetail(xmlDiff.getReference(), xmlDiff.getMessages()));
			identical = false;
		}
    }

	public boolean isIdentical() {
    	return identical;
    }

	/**
	 * Returns the field's own list, so changes by the caller show up here.
	 */
	public ArrayList<ErrorDetail<String>> getMessages() {
    	return messages;
    }

	public ArrayList<XMLDiffErrorDetail> getXmlDiffs() {
    	return xmlDiffs;
    }
	
	public String toString() {
	    return messages.toString();
    }

}
