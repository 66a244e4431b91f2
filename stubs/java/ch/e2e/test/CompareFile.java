/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): a file a compare reads.
 */
package ch.e2e.test;

import java.io.File;

public class CompareFile extends File {

	private static final long serialVersionUID = 1L;

	public CompareFile(File file) {
		super(file.getPath());
	}
}
