/*
 * Plain stand-in of the E2E Builder compiler (a host program that cannot be had here): see README.md.
 */
package ch.e2e.builder.base.project;

import java.io.File;

/**
 * The open E2E Builder project: a folder holding the marker file <code>.e2ebuilder</code>. Until one is set, it
 * is the folder of the system property {@value #HOME_PROPERTY}.
 */
public class E2EBuilderProject {

	public static final String HOME_PROPERTY = "ch.e2e.builder.base.home";
	public static final String MARKER = ".e2ebuilder";

	private static String projectFolderName;

	/**
	 * Opens the project in the folder.
	 */
	public E2EBuilderProject(File projectFolder) {
		setProjectFolderName(projectFolder.getAbsolutePath());
	}

	public static String getProjectFolderName() {
		return projectFolderName != null ? projectFolderName : System.getProperty(HOME_PROPERTY);
	}

	public static void setProjectFolderName(String name) {
		projectFolderName = name;
	}

	/**
	 * @return the nearest folder above the file that holds {@value #MARKER}, or else the file's folder (the file
	 *         itself if it has none).
	 */
	public static String locateProjectHome(File file) {
		File start = file.getAbsoluteFile().getParentFile() != null ? file.getAbsoluteFile().getParentFile() : file.getAbsoluteFile();
		for (File folder = start; folder != null; folder = folder.getParentFile()) {
			if (new File(folder, MARKER).exists()) {
				return folder.getPath();
			}
		}
		return start.getPath();
	}
}
