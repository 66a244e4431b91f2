/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): the file a compare reads.
 */
package ch.e2e.test.options;

import ch.e2e.test.CompareFile;

import java.io.File;

public class CompareFileOption extends FileOption {

	public CompareFileOption(String testOption, int sortKey) {
		super(testOption, sortKey);
	}

	public CompareFileOption(String name, String testOption, int sortKey) {
		super(name, testOption, sortKey);
	}

	@Override
	public File createValue(String valueString) {
		File file = super.createValue(valueString);
		return file == null ? null : new CompareFile(file);
	}
}
