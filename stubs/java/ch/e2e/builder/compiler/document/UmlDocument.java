/*
 * Plain stand-in of the E2E Builder compiler (a host program that cannot be had here): see README.md.
 */
package ch.e2e.builder.compiler.document;

import ch.e2e.builder.base.error.AbstractErrorHandler;
import ch.e2e.builder.compiler.descriptor.Descriptor;
import ch.e2e.dom.DomUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Document;

/**
 * A UML document (an XMI export, <code>*.xml</code>, or a zip holding one, <code>*.xml.zip</code>) of a project;
 * its unique id is its file name without that ending, and its work data lie in the work folder's sub folder of
 * that id.
 */
public class UmlDocument {

	private final File file;
	private final UmlDocumentCompilerSettings settings;
	private final AbstractErrorHandler errorHandler = new AbstractErrorHandler() {
	};
	private final AbstractErrorHandler exmiErrorHandler = new AbstractErrorHandler() {
	};

	UmlDocument(File file, UmlDocumentCompilerSettings settings) {
		this.file = file;
		this.settings = settings;
	}

	public File getFile() {
		return file;
	}

	public UmlDocumentCompilerSettings getSettings() {
		return settings;
	}

	public String getName() {
		return file.getName();
	}

	public String getUniqueId() {
		return getName().replaceFirst("\\.xml(\\.zip)?$", "");
	}

	public File getDocumentWorkingFolder() {
		return new File(settings.getWorkFolder(), getUniqueId());
	}

	/**
	 * @return the handler of the errors found while building repositories.
	 */
	public AbstractErrorHandler getErrorHandler() {
		return errorHandler;
	}

	/**
	 * @return the handler of the errors found while reading the document.
	 */
	public AbstractErrorHandler getEXMIErrorHandler() {
		return exmiErrorHandler;
	}

	public int getErrorCount() {
		return errorHandler.getErrorCount() + exmiErrorHandler.getErrorCount();
	}

	public File getDescriptorFile() {
		return new File(getDocumentWorkingFolder(), getUniqueId() + ".descriptor");
	}

	/**
	 * @return whether the work data hold a descriptor of the document.
	 */
	public boolean hasDescriptor() {
		return getDescriptorFile().isFile();
	}

	public Descriptor getDescriptor() {
		return Descriptor.read(getDescriptorFile());
	}

	/**
	 * Parses the document.
	 */
	public Document load() throws Exception {
		if (!getName().endsWith(".zip")) {
			return DomUtilities.parse(file, false, false);
		}
		try (ZipFile zip = new ZipFile(file)) {
			ZipEntry entry = zip.stream().filter(e -> e.getName().endsWith(".xml")).findFirst()
					.orElseThrow(() -> new IOException("No XML document in " + file));
			try (InputStream in = zip.getInputStream(entry)) {
				return DomUtilities.parse(in, false, false, false);
			}
		}
	}
}
