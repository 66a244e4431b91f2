/*
 * Plain stand-in of the E2E Builder compiler (a host program that cannot be had here): see README.md.
 */
package ch.e2e.builder.compiler.tools;

import ch.e2e.builder.base.project.E2EBuilderProject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CompilerConstants {

	/** The folder of a project that holds the work data, a sub folder for each UML document. */
	public static final String WORK_FOLDER = "work";

	private static final Map<String, String> projectValues = new ConcurrentHashMap<String, String>();

	public static void setProjectValue(String key, String value) {
		projectValues.put(key, value);
	}

	/**
	 * @return the folder set as project value "uml", or else the uml folder of the open project.
	 */
	public static File getSourceFolder() {
		String folder = projectValues.get("uml");
		return folder != null ? new File(folder) : new File(E2EBuilderProject.getProjectFolderName(), "uml");
	}
}
