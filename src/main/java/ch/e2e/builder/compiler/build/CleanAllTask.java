/*
 * Resets a project's working data. The project folder comes from its option or else from the
 * global setting, and an option-given folder is made global until the task ends. The task deletes
 * .rep and .lrep repository files and the whole work folder, can copy an "idfile" source into the
 * work folder as ".xmi.id", then rebuilds descriptors by running "Xmi2Descriptor_Task" on each
 * .xml and .xml.zip document in the UML source folder. When neither the option nor the global
 * setting gives a folder, nothing is done.
 */
package ch.e2e.builder.compiler.build;

import ch.e2e.builder.base.project.E2EBuilderProject;
import ch.e2e.builder.compiler.build.process.CompileProcess;
import ch.e2e.builder.compiler.document.UmlDocument;
import ch.e2e.builder.compiler.document.UmlDocumentCompilerSettings;
import ch.e2e.builder.compiler.document.UmlDocumentFactory;
import ch.e2e.builder.compiler.tools.CompilerConstants;
import ch.e2e.io.FileUtilities;
import ch.e2e.test.E2ETask;
import ch.e2e.test.options.FileOption;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * Clean all data in a working directory.
 */
public class CleanAllTask extends E2ETask
{
	public static final String KEY_OPTION_PROJECT_FOLDER = "clean.all.task.project.folder";


	@Override
	public void doTest() throws Exception
	{
		// Evaluate the project folder
		File projectFolder = (File)getOptionValue(KEY_OPTION_PROJECT_FOLDER);
		// Stays null unless the option supplies a folder; the finally block below restores the
		// global setting from it.
		String globalProjectFolder = null;
		
		// If none is defined, use the global setting
		if (projectFolder == null)
		{
			String projectHome = E2EBuilderProject.getProjectFolderName();
			if (projectHome != null)
			{
				projectFolder = new File(projectHome);
			}
		}
		// If one is defined, define it as global setting.
		else
		{
			globalProjectFolder = E2EBuilderProject.getProjectFolderName();
			E2EBuilderProject.setProjectFolderName(projectFolder.getAbsolutePath());
		}
		
		if (projectFolder != null)
		{
			try
			{
				UmlDocumentCompilerSettings compilerSettings = new UmlDocumentCompilerSettings(projectFolder);
				// These instances are discarded at once, so only the effects of their constructors
				// matter here.
				new UmlDocumentFactory(compilerSettings);
				new E2EBuilderProject(projectFolder);
			
				// Delete Repositories
				deleteRepositories(compilerSettings);
			
				// Delete work data
			
				cleanWorkingFolder(compilerSettings);
			
				// The ID file is copied after the work folder has been wiped, so the cleaning does
				// not remove it, and before reloadDocuments runs.
				if (getSource("idfile") != null)
				{
					File xmiIds = (File)getSource("idfile").getValue();
					if (xmiIds != null)
					{
						assertTrue("XMI ID file '" + xmiIds.getAbsolutePath() + "' does not exists", xmiIds.exists());

						// The work folder is rebuilt from the global project folder, which at this
						// point names the same folder as projectFolder.
						File workFolder = new File (E2EBuilderProject.getProjectFolderName(), CompilerConstants.WORK_FOLDER);
						FileUtilities.copyFile(xmiIds, new File (workFolder, ".xmi.id"));
					
					}
				}
			
				// Regenerate work data
			
				reloadDocuments(compilerSettings);
			}
			finally
			{
				// Reset the overridden defaults
				if (getOptionValue(KEY_OPTION_PROJECT_FOLDER) != null)
				{
					// Restores the saved global folder only when the option overrode it; if
					// nothing was saved, the global name is set to null and no project is
					// recreated.
					E2EBuilderProject.setProjectFolderName(globalProjectFolder);
					if (globalProjectFolder != null)
					{
						new E2EBuilderProject(new File (globalProjectFolder));
					}
				}
			}
		}
		
	}

	
	@Override
	protected void createOptions()
	{
		// Define project folder Option
		FileOption projectFolder = new FileOption (
				"Project Folder", 
				KEY_OPTION_PROJECT_FOLDER, 4);
		projectFolder.setRequired(false);
		projectFolder.setDirectory(true);
		addOption(KEY_OPTION_PROJECT_FOLDER, projectFolder);
	}

	public String getRecommendedCompareType()
	{
		return null;
	}
	
    /**
     * Delete all repository files.
     */
    private void deleteRepositories (UmlDocumentCompilerSettings compilerSettings)
    {
    	File repositoriesFolder = compilerSettings.getRepositoryFolder();
        FileUtilities.delete(repositoriesFolder, new FileFilter ()
        {

            public boolean accept(File pathname)
            {
                // Names are lower-cased first, so ".REP" and ".LREP" files are deleted as well.
                String name = pathname.getName().toLowerCase();
                return name.endsWith(".rep") || name.endsWith(".lrep");
            }
        }, true);
    }

    /**
     * Delete all workdata.
     */
    private void cleanWorkingFolder (UmlDocumentCompilerSettings compilerSettings) throws IOException 
    {
		File workFolder = compilerSettings.getWorkFolder();

		FileUtilities.deleteAll (workFolder);
	}

    /**
     * Reload all uml documents.
     */
    private void reloadDocuments(UmlDocumentCompilerSettings umlDocumentCompilerSettings)
    {
		// Create a new document factory
		UmlDocumentFactory factory = new UmlDocumentFactory(umlDocumentCompilerSettings);

		// Get all documents from the uml source folder
		File[] documentFiles = FileUtilities.getFileList(
				umlDocumentCompilerSettings.getUmlSourceFolder(),
				new FileFilter ()
				{
					public boolean accept(File path)
					{
						// Unlike the repository filter, this match is case sensitive.
						return path.getName ().endsWith(".xml.zip") || 
								path.getName ().endsWith(".xml");
					}
				}, true);
		
		// Each document is loaded and then compiled to its descriptor in turn, in the order the
		// file list returns.
		for (File documentFile: documentFiles)
		{
			// Create the document
			UmlDocument umlDocument = factory.getUmlDocument(documentFile);

			// Process the document
			new CompileProcess (umlDocument).run("Xmi2Descriptor_Task");
		}
		
	}
}
