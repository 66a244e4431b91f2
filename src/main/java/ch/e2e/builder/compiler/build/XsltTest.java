package ch.e2e.builder.compiler.build;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Transforms a source file with an XSLT script of the compiler; the XML compare of the result then compares the
 * output with its control file. The sources <code>transformerPath</code>, <code>transformerScript</code> and
 * <code>sourceFile</code> name the files.
 */
public class XsltTest extends AbstractXsltTest
{
	public final static String KEY_TEST_TYPE_NAME = "XsltTest";

	@Override
	public void doTest() throws Exception
	{
		// The transformation must run before the reference file is defined for the XML compare.
		Transformer transformer = getTransformer();
		transform(transformer, new StreamSource(getSource()), new StreamResult(getDestinationAndDelete()));
		defineReferenceFileForComparison();
	}

	public String getRecommendedCompareType()
	{
		return null;
	}

	@Override
	protected void createOptions()
	{
		// The sources name the files: the test has no options.
	}
}
