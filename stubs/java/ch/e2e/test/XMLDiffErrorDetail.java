/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): the XML differences of a file.
 */
package ch.e2e.test;

import java.util.List;

/**
 * The differences found in one XML file (or repository entry).
 */
public class XMLDiffErrorDetail extends ErrorDetail<String> {

	private final String file;

	public XMLDiffErrorDetail(String file, List<String> messages) {
		super(file + ": " + String.join("\n  ", messages));
		this.file = file;
	}

	/**
	 * @return the file or entry the differences are in.
	 */
	public String getFile() {
		return file;
	}
}
