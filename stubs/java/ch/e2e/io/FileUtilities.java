/*
 * Small working replacement of the maker's file library (ch.e2e.io), with the members this plug-in calls.
 */
package ch.e2e.io;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtilities {

	/**
	 * Copies a file; the target's folders are created.
	 */
	public static void copyFile(File source, File target) throws IOException {
		target.getAbsoluteFile().getParentFile().mkdirs();
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copies all characters of the reader, which is closed then, into the writer.
	 */
	public static void copy(Reader reader, Writer writer) throws IOException {
		try (Reader in = reader) {
			in.transferTo(writer);
		}
		writer.flush();
	}

	/**
	 * Deletes the files of the folder that the filter accepts, with recursive also those of its sub folders.
	 */
	public static void delete(File folder, FileFilter filter, boolean recursive) {
		for (File file : getFileList(folder, filter, recursive)) {
			file.delete();
		}
	}

	/**
	 * Deletes everything inside the folder; the folder stays.
	 */
	public static void deleteAll(File folder) throws IOException {
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					deleteAll(child);
				}
				if (!child.delete()) {
					throw new IOException("Could not delete " + child.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * @return the files (not folders) of the folder that the filter accepts, with recursive also those of its sub
	 *         folders, sorted; none when the folder does not exist.
	 */
	public static File[] getFileList(File folder, FileFilter filter, boolean recursive) {
		List<File> result = new ArrayList<File>();
		File[] children = folder == null ? null : folder.listFiles();
		if (children != null) {
			Arrays.sort(children);
			for (File child : children) {
				if (child.isDirectory()) {
					if (recursive) {
						result.addAll(Arrays.asList(getFileList(child, filter, true)));
					}
				} else if (filter.accept(child)) {
					result.add(child);
				}
			}
		}
		return result.toArray(new File[result.size()]);
	}

	/**
	 * @return the path of the file relative to the folder.
	 */
	public static String getRelativePath(File file, File folder) {
		return folder.getAbsoluteFile().toPath().relativize(file.getAbsoluteFile().toPath()).toString();
	}
}
