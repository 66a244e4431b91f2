/*
 * Points the inherited XML comparison at the tabfiles file that a compiler run leaves for one UML
 * document, then runs the inherited test. init reads the UML file name from the options element.
 * doTest resolves that name against the compiler source folder, locates the project home, builds
 * the UML document and derives the tabfiles path from the document's working folder and unique id.
 * init must therefore run before doTest so the name is set.
 */
package ch.e2e.builder.compiler.build.test;

import ch.e2e.builder.base.project.E2EBuilderProject;
import ch.e2e.builder.compiler.document.UmlDocument;
import ch.e2e.builder.compiler.document.UmlDocumentCompilerSettings;
import ch.e2e.builder.compiler.document.UmlDocumentFactory;
import ch.e2e.builder.compiler.tools.CompilerConstants;
import ch.e2e.test.CompareFile;
import ch.e2e.test.E2ETest;
import ch.e2e.test.XMLCompare;
import ch.e2e.transformer.TransformerLoadException;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A test which compares the content of a tabfiles (xml) file with an reference file.<br/>
 * <br/>
 * The tabfiles file must exist in the working folder of the uml document after the compiler run. 
 *
 */
public class TabfileCompare extends XMLCompare {

	/** The uml file name */
	private String umlFilename;
	
	@Override
	public void init(Element options) {
		super.init(options);
		
		NodeList umlDocuments = options.getElementsByTagName("umldocument");
		// The name is taken only when exactly one umldocument element exists; otherwise
		// umlFilename keeps whatever value it had.
		if (umlDocuments != null && umlDocuments.getLength() == 1) {
			umlFilename = ((Element) umlDocuments.item(0)).getAttribute("name");
		}
	}

	@Override
	public void doTest(E2ETest test) throws IOException,
			ParserConfigurationException, SAXException, TransformerException,
			TransformerLoadException, XPathExpressionException {
		File srcFolder = CompilerConstants.getSourceFolder();
		File umlFile = new File(srcFolder, umlFilename);
		
		File projectFolder = new File(E2EBuilderProject.locateProjectHome(umlFile));
		UmlDocumentCompilerSettings compilerSettings = new UmlDocumentCompilerSettings(projectFolder);
		compilerSettings.setUmlSourceFolder(srcFolder);
		UmlDocument umlDocument = new UmlDocumentFactory(compilerSettings).getUmlDocument(umlFile);
		// The file name is the document's unique id followed by .tabfiles, inside the document
		// working folder.
		File tabfiles = new File(umlDocument.getDocumentWorkingFolder(), umlDocument.getUniqueId() + ".tabfiles");
		// The test file must be set before super.doTest, which performs the comparison against it.
		setTestFile(new CompareFile(tabfiles));
		super.doTest(test);
	}

	
}
