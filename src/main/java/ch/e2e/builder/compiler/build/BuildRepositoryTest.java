/*
 * Tests compiling one deployment of a UML document into a repository file. For the duration of the
 * run it makes the chosen project folder global, optionally runs "Clean_All_Task", then runs
 * "Xmi2Descriptor_Task", finds the deployment by name and runs "Repository_Task" into the
 * repository option's file. Errors from the descriptor or the build stage fail the test with
 * translated error details. createOptions declares the five options and their dependencies, so the
 * repository file name defaults to one built from the document and deployment. setTestFolder and
 * setReferenceFolder re-root these defaults and re-prepare the compare types, binding a
 * RepositoryCompare's test and reference files to them.
 */
package ch.e2e.builder.compiler.build;

import ch.e2e.builder.base.error.AbstractBuilderError;
import ch.e2e.builder.base.error.BuilderError;
import ch.e2e.builder.base.error.BuilderFatalError;
import ch.e2e.builder.base.project.E2EBuilderProject;
import ch.e2e.builder.compiler.build.process.CompileProcess;
import ch.e2e.builder.compiler.build.test.RepositoryCompare;
import ch.e2e.builder.compiler.descriptor.CompilableObject;
import ch.e2e.builder.compiler.descriptor.Deployment;
import ch.e2e.builder.compiler.document.UmlDocument;
import ch.e2e.builder.compiler.document.UmlDocumentCompilerSettings;
import ch.e2e.builder.compiler.document.UmlDocumentFactory;
import ch.e2e.builder.compiler.tools.CompilerConstants;
import ch.e2e.resource.MultiMapProperties;
import ch.e2e.resource.Properties;
import ch.e2e.test.E2EAssert;
import ch.e2e.test.E2ETest;
import ch.e2e.test.ErrorDetail;
import ch.e2e.test.ResultCompare;
import ch.e2e.test.Utilities;
import ch.e2e.test.options.BooleanOption;
import ch.e2e.test.options.FileOption;
import ch.e2e.test.options.Option;
import ch.e2e.test.options.StringOption;
import ch.e2e.util.StringTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.MissingResourceException;

public class BuildRepositoryTest extends E2ETest
{
	public final static String KEY_TEST_TYPE_NAME = "buildRepositoryTest";
	public final static String KEY_OPTION_UML_DOCUMENT = "compile.test.uml.document";
	public final static String KEY_OPTION_DEPLOYMENT = "compile.test.deployment";
	public final static String KEY_OPTION_REPOSITORY = "compile.test.repository";
	public final static String KEY_OPTION_CLEAN_BEFORE_COMPILE = "compile.test.clean.before.compile";
	public final static String KEY_OPTION_PROJECT_FOLDER = "compile.test.project.folder";
	/**
	 * Message lookup built from the XSLT message bundle with its "translation_maps" plus the
	 * builder error bundle; getErrorDetails reads "<code>.short" keys from it.
	 */
	private static final MultiMapProperties errorProperties;

	static
	{
		errorProperties = new MultiMapProperties("ch.e2e.builder.compiler.properties.xslt"
				+ ".messages", "translation_maps");

		errorProperties.addProperties(new Properties("ch.e2e.builder.compiler.properties.errors"));
	}

	public void doTest() throws Exception
	{
		// The "uml" project value is taken from the global project folder as it is before the
		// project-folder option is applied below.
		File sourceFolder = new File(new File(E2EBuilderProject.getProjectFolderName()), "uml");
		CompilerConstants.setProjectValue("uml", sourceFolder.getAbsolutePath());

		File projectFolder = (File) getOptionValue(KEY_OPTION_PROJECT_FOLDER);
		if (projectFolder == null)
		{
			projectFolder = new File(E2EBuilderProject.getProjectFolderName());
		}

		// The global folder is saved here and restored in finally, so a failed or asserting test
		// does not leave later tests pointed at this test's project.
		String globalProjectFolder = E2EBuilderProject.getProjectFolderName();
		E2EBuilderProject.setProjectFolderName(projectFolder.getAbsolutePath());

		try
		{
			File umlFile = (File) getOptionValue(KEY_OPTION_UML_DOCUMENT);

			UmlDocumentCompilerSettings compilerSettings = new UmlDocumentCompilerSettings(projectFolder);
			UmlDocumentFactory umlDocumentFactory = new UmlDocumentFactory(compilerSettings);
			UmlDocument umlDocument = umlDocumentFactory.getUmlDocument(umlFile);

			String deploymentName = (String) getOptionValue(KEY_OPTION_DEPLOYMENT);
			File repository = (File) getOptionValue(KEY_OPTION_REPOSITORY);
			boolean clean = ((Boolean) getOptionValue(KEY_OPTION_CLEAN_BEFORE_COMPILE)).booleanValue();

			// Remove all work data
			if (clean)
			{
				new CompileProcess(umlDocument).run("Clean_All_Task");
			}

			// Prepare descriptor data
			new CompileProcess(umlDocument).run("Xmi2Descriptor_Task");

			// The descriptor stage is judged by the document's own error count, while the build
			// stage below checks its error handler's count; both failure paths report the same
			// combined error list.
			if (umlDocument.getErrorCount() > 0)
			{
				ArrayList<ErrorDetail> errorDetails = fillErrorDetails(umlDocument);
				E2EAssert.fail("Building descriptor of '" + umlDocument.getName() + "' failed.", errorDetails);
			}
			else
			{
				// The old repository is removed before building so that a leftover file cannot
				// pass for this run's output; the result of delete is not checked.
				if (repository.exists())
				{
					repository.delete();
				}

				// Seek deployment
				Deployment deployment = deployment(umlDocument, deploymentName);
				// deployment returns null for an unknown name, which fails the test here before
				// any build is attempted.
				assertNotNull(deploymentName + " does not exist in " + umlDocument.getName(), deployment);

				// Build deployment
				buildDeployment(umlDocument, deployment, repository);

				if (umlDocument.getErrorHandler().getErrorCount() > 0)
				{
					ArrayList<ErrorDetail> errorDetails = fillErrorDetails(umlDocument);
					E2EAssert.fail("Building of deployment '" + deploymentName + "' in '"
							+ umlDocument.getName() + "' failed.", errorDetails);
				}
			}
		}
		finally
		{
			E2EBuilderProject.setProjectFolderName(globalProjectFolder);
		}
	}

	/**
	 * Collects errors in a fixed order: EXMI errors, EXMI fatal errors, then the document
	 * handler's errors and fatal errors.
	 */
	private ArrayList<ErrorDetail> fillErrorDetails(UmlDocument umlDocument)
	{
		ArrayList<ErrorDetail> errorDetails = new ArrayList<ErrorDetail>();

		for (AbstractBuilderError error : umlDocument.getEXMIErrorHandler().getErrors())
		{
			errorDetails.add(new ErrorDetail(getErrorDetails(error)));
		}

		for (BuilderFatalError error : umlDocument.getEXMIErrorHandler().getFatalErrors())
		{
			errorDetails.add(new ErrorDetail(getErrorDetails(error)));
		}

		for (AbstractBuilderError error : umlDocument.getErrorHandler().getErrors())
		{
			errorDetails.add(new ErrorDetail(getErrorDetails(error)));
		}

		for (BuilderFatalError error : umlDocument.getErrorHandler().getFatalErrors())
		{
			errorDetails.add(new ErrorDetail(getErrorDetails(error)));
		}

		return errorDetails;
	}

	/**
	 * For error code C, reads the message "C.short" and fills its placeholders from the error's
	 * parameters; if the key is missing, it falls back to "<error class name>: C".
	 */
	private String getErrorDetails(BuilderError error)
	{
		String details;
		try
		{
			details = errorProperties.getString(error.getCode() + ".short");
			details = StringTools.replaceProperties(details, error.getParameter());
		}
		catch (MissingResourceException e)
		{
			details = error.getClass().getName() + ": " + error.getCode();
		}
		return details;
	}

	public String getRecommendedCompareType()
	{
		// Returning null recommends no compare type.
		return null;
	}

	/**
	 * Set the test folder Override caller's behaviour. Do not use the default
	 * XML Compare options as defaults. Set known values to the file options.
	 */
	public void setTestFolder(File testFolder)
	{
		super.setTestFolder(testFolder);

		// Set output path
		FileOption repository = (FileOption) getOption(KEY_OPTION_REPOSITORY);
		// Re-roots the repository default inside the test folder as testFolder/${document
		// name}/${deployment}.rep; the placeholders refer to the other options' values.
		File defaultValue = new File(testFolder, "${" + KEY_OPTION_UML_DOCUMENT
				+ ".name}/${" + KEY_OPTION_DEPLOYMENT + "}.rep");
		repository.setDependencyString(defaultValue.getAbsolutePath());
		repository.setDefaultValue(defaultValue);

		// Before a result exists there are no compares to adjust, so compare preparation is
		// deferred until then.
		if (getResult() != null)
		{
			prepareCompareTypes();
		}
	}

	/**
	 * For a RepositoryCompare, the test file is bound to the repository option; when a reference
	 * folder is set, the reference file becomes referenceFolder/${document name}/${test file name}
	 * and depends on both.
	 */
	public void prepareCompareType(ResultCompare compare)
	{
		// Look if we have a RepositoryCompare and adapt the results (test-file)
		if (compare instanceof RepositoryCompare)
		{
			Option testFile = (Option)compare.getOptions().get("xml.compare.test.file");
			testFile.addDependency(KEY_OPTION_REPOSITORY);
			testFile.setDependencyString("${" + KEY_OPTION_REPOSITORY + "}");
			testFile.setDefaultValue(new File("${" + KEY_OPTION_REPOSITORY + "}"));
			
			if (getReferenceFolder() != null)
			{
				Option referenceFile = (Option)compare.getOptions().get("xml.compare.reference.file");
				File defaultValue = new File(getReferenceFolder(), "${" + KEY_OPTION_UML_DOCUMENT + ".name}/${xml.compare.test.file.name}");
				referenceFile.setDependencyString(defaultValue.getAbsolutePath());
				referenceFile.setDefaultValue(defaultValue);
				referenceFile.addDependency("xml.compare.test.file");
				referenceFile.addDependency(KEY_OPTION_UML_DOCUMENT);
			}
		}

	}

	public void setReferenceFolder(File referenceFolder)
	{
		super.setReferenceFolder(referenceFolder);

		if (getResult() != null)
		{
			prepareCompareTypes();
		}
	}

	/**
	 * Deletes the repository file and then its now-empty parent folders, undoing the per-document
	 * folder that the default repository path creates.
	 */
	public void removeOutputData()
	{
		File repository = (File)getOptionValue(KEY_OPTION_REPOSITORY);
		if (repository != null)
		{
			repository.delete();
			Utilities.deleteEmptyParents(repository);
		}
	}

	protected void createOptions()
	{

		// Define option for uml Document
		FileOption umlDocument = new FileOption(
				"UML Document",
				KEY_OPTION_UML_DOCUMENT, 0);
		umlDocument.setRequired(true);
		umlDocument.setDirectory(false);
		umlDocument.addFileExtension("xml", "UML Document");
		umlDocument.addFileExtension("xml.zip", "UML Document");
		addOption(KEY_OPTION_UML_DOCUMENT, umlDocument);

		// Define option for deployment
		StringOption deployment = new StringOption(
				"Deployment",
				KEY_OPTION_DEPLOYMENT, 1);
		deployment.setRequired(true);
		addOption(KEY_OPTION_DEPLOYMENT, deployment);

		// Define repository option
		FileOption repository = new FileOption(
				"Repository",
				KEY_OPTION_REPOSITORY, 2);
		repository.setRequired(true);
		repository.setDirectory(false);
		repository.addFileExtension("rep", "E2E Bridge Repository");
		addOption(KEY_OPTION_REPOSITORY, repository);
		// The repository depends on the document and the deployment, so its relative default
		// follows them until setTestFolder replaces it with an absolute one.
		repository.addDependency (KEY_OPTION_UML_DOCUMENT);
		repository.addDependency (KEY_OPTION_DEPLOYMENT);
		repository.setDependencyString("${" + KEY_OPTION_UML_DOCUMENT + ".name}/" +
				"${" + KEY_OPTION_DEPLOYMENT + "}");
		repository.setDefaultValue(new File("${" + KEY_OPTION_UML_DOCUMENT
				+ ".name}/${" + KEY_OPTION_DEPLOYMENT + "}.rep"));

		// Define clean option
		BooleanOption clean = new BooleanOption(
				"Clean before compile",
				"Do not clean before compile",
				KEY_OPTION_CLEAN_BEFORE_COMPILE, true, true, 3);
		addOption(KEY_OPTION_CLEAN_BEFORE_COMPILE, clean);

		// Define name option
		String defaultName = "Build repository of ${" + KEY_OPTION_DEPLOYMENT
				+ "}";
		getNameOption().addDependency(KEY_OPTION_DEPLOYMENT);
		getNameOption().setDependencyString(defaultName);
		getNameOption().setDefaultValue(defaultName);

		// Define project folder Option
		FileOption projectFolder = new FileOption(
				"Project Folder",
				KEY_OPTION_PROJECT_FOLDER, 4);
		projectFolder.setRequired(false);
		projectFolder.setDirectory(true);
		addOption(KEY_OPTION_PROJECT_FOLDER, projectFolder);
	}

	private void buildDeployment(UmlDocument umlDocument, Deployment deployment, File repository)
	{
		// Get the CompilableObject of the deployment
		CompilableObject composite = deployment.getCompilableObject();

		// Run compile process
		CompileProcess process = new CompileProcess(umlDocument, composite.getName());
		process.setRepositoryOutputFile(composite.getName(), repository);

		process.run("Repository_Task");
	}

	/**
	 * Seek for a specific deployment in a {@link UmlDocument}
	 * 
	 * @param umlDocument The UML Document that should contain the deployment
	 * @param deploymentName The searched deployment
	 * @return The deployment or null if none could be found.
	 */
	private Deployment deployment(UmlDocument umlDocument, String deploymentName)
	{
		Deployment deployment = null;

		Iterator<Deployment> deployments = umlDocument.getDescriptor().getDeploymentIterator();
		// The loop stops at the first deployment whose name matches, so any later deployments with
		// the same name are ignored.
		while (deployments.hasNext() && (deployment == null))
		{
			Deployment next = deployments.next();
			if (next.getName().equals(deploymentName))
			{
				deployment = next;
			}
		}

		return deployment;
	}

}
