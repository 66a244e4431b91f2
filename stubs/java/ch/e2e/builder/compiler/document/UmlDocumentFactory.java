/*
 * Plain stand-in of the E2E Builder compiler (a host program that cannot be had here): see README.md.
 */
package ch.e2e.builder.compiler.document;

import ch.e2e.io.FileUtilities;

import java.io.File;

public class UmlDocumentFactory {

	private final UmlDocumentCompilerSettings settings;

	public UmlDocumentFactory(UmlDocumentCompilerSettings settings) {
		this.settings = settings;
	}

	public UmlDocument getUmlDocument(File file) {
		return new UmlDocument(file, settings);
	}

	/**
	 * @return the documents (<code>*.xml</code>, <code>*.xml.zip</code>) of the uml folder and its sub folders.
	 */
	public UmlDocument[] getAllDocuments() {
		File[] files = FileUtilities.getFileList(settings.getUmlSourceFolder(),
				file -> file.getName().endsWith(".xml") || file.getName().endsWith(".xml.zip"), true);
		UmlDocument[] documents = new UmlDocument[files.length];
		for (int i = 0; i < files.length; i++) {
			documents[i] = getUmlDocument(files[i]);
		}
		return documents;
	}
}
