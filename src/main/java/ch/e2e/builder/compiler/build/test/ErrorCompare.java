/*
 * XML comparison whose test file is the error log written when a UML document is compiled. init
 * reads the document name and a log file name pattern from the options, and must run before
 * doTest. doTest resolves the document under the compiler source folder and builds its log name
 * from the pattern and the document's unique id. It then points the comparison at
 * errorlog/<name>.errors in the document's working folder and hands over to XMLCompare.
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
import ch.e2e.util.StringTools;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Compares the errorlog of the compile process.
 * @see XMLCompare
 */
public class ErrorCompare extends XMLCompare 
{
   /**
    * Path of the UML document relative to the compiler source folder; set only by init.
    */
   private String umlFilename;
   /**
    * Log name pattern whose document.id property is replaced by the document's unique id.
    */
   private String logfile;

   @Override
   public void doTest(E2ETest test) throws IOException, ParserConfigurationException, SAXException, TransformerException, TransformerLoadException, XPathExpressionException {
      File srcFolder = CompilerConstants.getSourceFolder();
      File umlFile = new File(srcFolder, umlFilename);
      // The project home is located from the UML file's own location, so documents in different
      // projects get their own settings.
      File projectFolder = new File(E2EBuilderProject.locateProjectHome(umlFile));
      
      UmlDocumentCompilerSettings compilerSettings = new UmlDocumentCompilerSettings(projectFolder);
      compilerSettings.setUmlSourceFolder(srcFolder);
      UmlDocumentFactory factory = new UmlDocumentFactory(compilerSettings);
      UmlDocument umlDocument = factory.getUmlDocument(umlFile);
      // The resolved name gets ".errors" appended, e.g. a pattern that resolves to "build" selects
      // errorlog/build.errors.
      String logfileName = StringTools.replaceProperty(logfile, "document.id", umlDocument.getUniqueId());
      File errorFolder = new File(umlDocument.getDocumentWorkingFolder(), "errorlog");
      File errors = new File(errorFolder, logfileName + ".errors");
      // The compared file must be set before delegating, because the parent comparison reads it.
      setTestFile(new CompareFile(errors));
      super.doTest(test);
   }
   
   @Override
   public void init(Element options) {
      super.init(options);
      NodeList umlDocuments = options.getElementsByTagName("umldocument");
      // Taken only when exactly one umldocument element exists; with zero or several, the previous
      // value is kept.
      if(umlDocuments != null && umlDocuments.getLength() == 1)
         umlFilename = ((Element)umlDocuments.item(0)).getAttribute("name");
      
      NodeList logfiles = options.getElementsByTagName("logfile");
      // Same rule as above: exactly one logfile element, otherwise the previous value stays.
      if(logfiles != null && logfiles.getLength() == 1)
         logfile = ((Element)logfiles.item(0)).getAttribute("name");
   }

   @Override
   public void setGlobalTestOptions(Element options) {
      super.setGlobalTestOptions(options);
   }
}
