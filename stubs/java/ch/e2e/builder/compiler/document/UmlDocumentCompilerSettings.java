/*
 * Plain stand-in of the E2E Builder compiler (a host program that cannot be had here): see README.md.
 */
package ch.e2e.builder.compiler.document;

import ch.e2e.builder.compiler.tools.CompilerConstants;

import java.io.File;

/**
 * The folders of a project: <code>uml/</code> (the UML documents), the work folder and <code>repository/</code>.
 */
public class UmlDocumentCompilerSettings {

	private final File projectFolder;
	private File umlSourceFolder;

	public UmlDocumentCompilerSettings(File projectFolder) {
		this.projectFolder = projectFolder;
		this.umlSourceFolder = new File(projectFolder, "uml");
	}

	public File getUmlSourceFolder() {
		return umlSourceFolder;
	}

	public void setUmlSourceFolder(File umlSourceFolder) {
		this.umlSourceFolder = umlSourceFolder;
	}

	public File getWorkFolder() {
		return new File(projectFolder, CompilerConstants.WORK_FOLDER);
	}

	public File getRepositoryFolder() {
		return new File(projectFolder, "repository");
	}
}
