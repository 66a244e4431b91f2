/*
 * Runs XSLT-based tests. It builds the transformer, source, destination and control paths from
 * system properties (with built-in defaults) and from the test's "transformerPath",
 * "transformerScript" and "sourceFile" sources. It then hands the destination and control files to
 * an XMLCompare as the test and reference files. createTestResult must run before
 * getDestinationAndDelete or defineReferenceFileForComparison, because both write into the
 * XMLCompare it creates. Loaded transformers are kept in a static map keyed by the absolute script
 * path, so every instance shares them. doTearDown unregisters errorHandler from the
 * XSLTErrorHandler singleton when one is set.
 */
package ch.e2e.builder.compiler.build;

import ch.e2e.builder.base.error.AbstractErrorHandler;
import ch.e2e.builder.base.error.XSLTErrorHandler;
import ch.e2e.dom.DomUtilities;
import ch.e2e.test.CompareFile;
import ch.e2e.test.E2ETest;
import ch.e2e.test.E2ETestResult;
import ch.e2e.test.XMLCompare;
import ch.e2e.test.options.CompareFileOption;
import ch.e2e.transformer.TransformerLoadException;
import ch.e2e.transformer.TransformerLoader;
import ch.e2e.util.StringTools;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;

import org.custommonkey.xmlunit.Diff;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public abstract class AbstractXsltTest extends E2ETest
{
	/**
	 * When non-null, doTearDown removes this handler from the XSLTErrorHandler singleton; while it
	 * stays null, nothing is unregistered.
	 */
	AbstractErrorHandler errorHandler = null;

	/*
	 * We keep the already loaded transformer for further use. These
	 * transformers are looked-up by the path they are loaded from. We use an
	 * hash map to store up to ten transformers.
	 */
	private static HashMap<String,Transformer> transformers = new HashMap<String,Transformer>();

	/**
	 * Created anew by each createTestResult call and null until then, so the methods that put
	 * compare options into it must run after it.
	 */
	private XMLCompare xmlCompare;

	/**
	 * Reads the system property "<class name>.transformerBasePath" and falls back to the relative
	 * path "testcases/compiler"; unlike the other base paths, no run-property substitution is
	 * applied here.
	 */
	private static String getTransformerBasePath()
	{
		String path = System.getProperty(AbstractXsltTest.class.getName() + ".transformerBasePath");
		if (path == null)
			path = "testcases/compiler";

		return path;
	}

	private String getDestinationSubPath()
	{
		String path = System.getProperty(AbstractXsltTest.class.getName() + ".destinationPath");
		if (path == null)
			path = "output/compiler";

		// Placeholders in the configured or default path are filled from the run properties, so
		// one property value can give a different folder per run.
		return StringTools.replaceProperties(path, getRunProperties());
	}

	private String getSourceSubPath()
	{
		String path = System.getProperty(AbstractXsltTest.class.getName() + ".sourcePath");
		if (path == null)
			path = "sources/compiler";

		return StringTools.replaceProperties(path, getRunProperties());
	}

	private String getControlSubPath()
	{
		String path = System.getProperty(AbstractXsltTest.class.getName() + ".controlPath");
		if (path == null)
			path = "control/compiler";

		return StringTools.replaceProperties(path, getRunProperties());
	}

	Transformer getTransformer() throws TransformerLoadException
	{
		File transformerBasePath = new File(getTransformerBasePath());
		// The transformer folder is the base path joined with the transformerPath source; with the
		// default base and a transformerPath of "a/b", the script is loaded from
		// testcases/compiler/a/b.
		File transformerPath = new File(transformerBasePath, (String)getSource("transformerPath").getValue());
		String transformerScript = (String)getSource("transformerScript").getValue();

		return getTransformer(transformerPath, transformerScript);
	}

	private Transformer getTransformer(File transformerPath, String transformerScript) throws TransformerLoadException
	{
		String reloadScript = System.getProperty(AbstractXsltTest.class.getName() + ".reloadScript");

		// Boolean.valueOf accepts "true" in any letter case; in that mode every call loads a fresh
		// transformer, and the cache and the null check below are bypassed.
		if ((reloadScript != null) && Boolean.valueOf(reloadScript))
		{
			TransformerLoader transformerLoader = new TransformerLoader(transformerPath);
			return transformerLoader.getTransformer(transformerScript);
		}

		String transformerId = new File(transformerPath, transformerScript).getAbsolutePath();
		Transformer transformer = transformers.get(transformerId);
		if (transformer == null)
		{
			TransformerLoader transformerLoader = new TransformerLoader(transformerPath);
			transformer = transformerLoader.getTransformer(transformerScript);

			if (transformer == null)
			{
				String message = "Could not load " + transformerId + " transformer.";
				throw new TransformerLoadException(message);
			}

			// Once ten transformers are cached, the whole map is replaced by an empty one before
			// the new entry is added, so the 11th distinct script starts a map that holds only
			// itself.
			if (transformers.size() > 9)
				transformers = new HashMap<String, Transformer>();

			transformers.put(transformerId, transformer);
		}
		return transformer;
	}

	/**
	 * Creates the destination folder if needed, registers the destination file as the compare's
	 * test file, then deletes any old output so the comparison cannot pick up a file from an
	 * earlier run.
	 */
	File getDestinationAndDelete()
	{
		File destinationPath = getDestinationPath();
		if (!destinationPath.exists())
			assertTrue("Could not create directory " + destinationPath.getAbsolutePath(), destinationPath.mkdirs());

		String name = getSourceName();
		File destinationFile = new File(destinationPath, name);

		// Set the generated data for comparison
		CompareFileOption destination = new CompareFileOption("destination", -1);
		destination.setValue(new CompareFile(destinationFile));
		xmlCompare.getOptions().put("xml.compare.test.file", destination);

		if (destinationFile.exists())
			assertTrue("Could not delete " + destinationFile.getAbsolutePath(), destinationFile.delete());

		return destinationFile;
	}

	/**
	 * Each result gets its own XMLCompare, which is then filled with the test and reference file
	 * options by the methods above and below.
	 */
	protected E2ETestResult createTestResult(Element testcase)
	{
		E2ETestResult result = new E2ETestResult("XSLT Test TestResult");

		xmlCompare = new XMLCompare();

		// Create initial option set for xml comparison
		result.getResultCompares().add(xmlCompare);

		setResult(result);

		return result;
	}

	/**
	 * Yields destinationSubPath/transformerPath/transformerScript, so the script name itself
	 * becomes a folder that holds one output file per source name.
	 */
	private File getDestinationPath()
	{
		File destinationPath = new File(getDestinationSubPath());
		destinationPath = new File(destinationPath, (String)getSource("transformerPath").getValue());

		String transformerScript = (String)getSource("transformerScript").getValue();

		destinationPath = new File(destinationPath, transformerScript);

		return destinationPath;
	}

	private String getSourceName()
	{
		return getSource().getName();
	}

	/**
	 * This no-argument overload returns the source file under the source base path, named by the
	 * "sourceFile" source value; getSourceName uses only its last name component.
	 */
	public File getSource()
	{
		File sourcePath = new File(getSourceSubPath());

		return new File(sourcePath, getSource("sourceFile").getValue().toString());
	}

	/**
	 * The control file carries the same name as the source file, placed under the control folder
	 * for this transformer script.
	 */
	void defineReferenceFileForComparison()
	{
		File controlPath = getControlPath();
		String name = getSourceName();
		File control = new File(controlPath, name);

		// Set the control data for comparison
		CompareFileOption reference = new CompareFileOption("referenceFile", -1);
		reference.setValue(new CompareFile(control));
		xmlCompare.getOptions().put("xml.compare.reference.file", reference);
	}

	private File getControlPath()
	{
		String transformerScript = (String)getSource("transformerScript").getValue();
		File controlPath = new File(getControlSubPath());
		controlPath = new File(controlPath, (String)getSource("transformerPath").getValue());
		controlPath = new File(controlPath, transformerScript);

		return controlPath;
	}

	File getWarningControl()
	{
		return new File(getControlPath(), getWarningFileName());
	}

	private String getWarningFileName()
	{
		// Turns the source name into a warning file name by replacing "." with "Warning."; a name
		// with a single dot, such as in.xml, becomes inWarning.xml.
		return StringTools.replace(getSourceName(), ".", "Warning.", false);
	}

	/**
	 * Only removes stale warning output from the destination folder; unlike
	 * getDestinationAndDelete, it neither creates that folder nor registers a compare option.
	 */
	File getWarningDestinationAndDelete()
	{
		File file = new File(getDestinationPath(), getWarningFileName());
		if (file.exists())
			assertTrue("Could not delete " + file.getAbsolutePath(), file.delete());

		return file;
	}

	/**
	 * Both files are parsed to DOM and compared with an XMLUnit Diff; assertXMLIdentical with true
	 * demands identical documents, not merely similar ones.
	 */
	void assertEqual(File controlFile, File destinationFile) throws IOException, ParserConfigurationException, SAXException
	{
		assertTrue("File " + controlFile.getAbsolutePath() + " does not exists.", controlFile.exists());
		
		Document controlDocument = DomUtilities.parse(controlFile, false, false);
		Document destinationDocument = DomUtilities.parse(destinationFile, false, false);

		Diff diff = new Diff(controlDocument, destinationDocument);
		assertXMLIdentical("XML not equal for " + controlFile.getAbsolutePath(), diff, true);
	}

	@Override
	protected void doTearDown()
	{
		if (errorHandler != null)
		{
			XSLTErrorHandler.getInstance().removeErrorHandler(errorHandler);
		}

	}
	
	void transform(Transformer transformer, Source source, Result result) throws TransformerException
	{
		try
		{
			transformer.transform(source, result);
		}
		finally
		{
			// Reset runs in finally so that a cached transformer, which later tests reuse, drops
			// parameters and state even when the transform throws.
			transformer.reset();
		}
	}

	@Override
	public String toString()
	{
		return getOwner().getName();
	}
}
