/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): a file or folder option.
 */
package ch.e2e.test.options;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An option whose value is a file or a folder. A <code>\</code> in a value is a path separator, as in the
 * definition files written on Windows.
 */
public class FileOption extends Option<File> {

	private boolean directory;
	private final Map<String, String> fileExtensions = new LinkedHashMap<String, String>();

	public FileOption(String testOption, int sortKey) {
		this(testOption, testOption, sortKey);
	}

	public FileOption(String name, String testOption, int sortKey) {
		this(name, testOption, null, sortKey);
	}

	public FileOption(String name, String testOption, File defaultValue, int sortKey) {
		super(name, testOption, defaultValue, sortKey);
	}

	@Override
	public File createValue(String valueString) {
		return valueString == null ? null : new File(valueString.replace('\\', File.separatorChar));
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	/**
	 * Adds a file type the tool offers when a file is chosen.
	 */
	public void addFileExtension(String extension, String description) {
		fileExtensions.put(extension, description);
	}
}
