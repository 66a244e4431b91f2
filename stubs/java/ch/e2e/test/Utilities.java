/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): file helpers.
 */
package ch.e2e.test;

import java.io.File;

public class Utilities {

	/**
	 * Deletes the folders above a (deleted) file as long as they are empty.
	 */
	public static void deleteEmptyParents(File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		while (parent != null && parent.delete()) {
			parent = parent.getParentFile();
		}
	}
}
