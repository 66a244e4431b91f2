/*
 * Small working replacement of the maker's file library (ch.e2e.io), with the members this plug-in calls.
 */
package ch.e2e.io;

import ch.e2e.dom.DomUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Document;

public class ZipUtilities {

	/**
	 * Parses an XML entry of a zip archive.
	 *
	 * @throws FileNotFoundException if the archive has no such entry.
	 */
	public static Document getZippedDocumentFromFile(File zip, String entryName) throws Exception {
		try (ZipFile zipFile = new ZipFile(zip)) {
			ZipEntry entry = zipFile.getEntry(entryName);
			if (entry == null) {
				throw new FileNotFoundException(entryName + " in " + zip);
			}
			try (InputStream in = zipFile.getInputStream(entry)) {
				return DomUtilities.parse(in, false, false, false);
			}
		}
	}
}
