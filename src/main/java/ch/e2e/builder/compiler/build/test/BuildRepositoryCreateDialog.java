/*
 * Modal dialog that collects a UML document path, one of that document's deployments and an
 * optional project folder, then turns them into a configured BuildRepositoryTest. createTest
 * builds one shared dialog on first use and reuses it; create resets the document field, shows the
 * dialog and, on OK, copies the field values into test options. Each change to the document field
 * runs inputChanged, which compiles the document's descriptor to fill the deployment list and
 * guess a project folder. OK stays disabled until a deployment is selected. Both browse buttons
 * share lastFolderSelection, so each chooser opens where the last approved one ended.
 */
package ch.e2e.builder.compiler.build.test;

import ch.e2e.builder.base.project.E2EBuilderProject;
import ch.e2e.builder.compiler.build.BuildRepositoryTest;
import ch.e2e.builder.compiler.build.process.CompileProcess;
import ch.e2e.builder.compiler.descriptor.Deployment;
import ch.e2e.builder.compiler.document.UmlDocument;
import ch.e2e.builder.compiler.document.UmlDocumentCompilerSettings;
import ch.e2e.builder.compiler.document.UmlDocumentFactory;
import ch.e2e.gui.event.InputFieldEvent;
import ch.e2e.gui.event.InputFieldListener;
import ch.e2e.resource.ImageLoader;
import ch.e2e.resource.Properties;
import ch.e2e.swing.InputComboBox;
import ch.e2e.swing.ModalDialog;
import ch.e2e.swing.RegexTextField;
import ch.e2e.swing.model.SortedComboBoxModel;
import ch.e2e.test.TypeFactory;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileFilter;

public class  BuildRepositoryCreateDialog extends ModalDialog 
{
   /**
    * Loaded once for the class through this class's loader and shown in the dialog header.
    */
   private final static Icon E2EBUILDER_LOGO = ImageLoader.loadIcon(
         "ch/e2e/builder/compiler/test/images/Y-32x32.png", true, BuildRepositoryCreateDialog.class.getClassLoader());
   /**
    * Single instance shared by every createTest call; the owner frame passed on the first call
    * stays the owner afterwards.
    */
   private static BuildRepositoryCreateDialog dlg;

   private RegexTextField documentField;
   /**
    * Parent window for both file choosers.
    */
   private Frame owner;
   
   /**
    * Filled only by inputChanged from the document's descriptor; its selected item decides whether
    * OK is enabled and becomes the deployment option.
    */
   private SortedComboBoxModel<Deployment> deploymentModel;
   private RegexTextField repositoryField;
   private RegexTextField projectFolderField;

   /**
    * Start folder for both choosers, replaced after each approved selection.
    */
   private File lastFolderSelection;

   private BuildRepositoryCreateDialog(Frame owner) {
      super(owner, "Create a new Build Repository Test", "Create a new Build Repository Test", "", E2EBUILDER_LOGO,
            3, false);
      this.owner = owner;
      
      // When the property is unset, the chooser starts from an empty path instead of failing on
      // null.
      String projectHome = System.getProperty("ch.e2e.builder.base.home");
      lastFolderSelection = new File(projectHome == null ? "" : projectHome);
      // Must run here because create reads the fields built by createGui.
      createGui();
   }
   
   /**
    * Lazy creation: the dialog is built on the first call, so the deployment list and project
    * folder keep their values between calls; only the document field is reset by create.
    */
   public static BuildRepositoryTest createTest(Frame owner) {
      if(dlg == null)
         dlg = new BuildRepositoryCreateDialog(owner);
      return dlg.create();
   }

   public BuildRepositoryTest create() {
      documentField.setText("");

      // OK starts disabled; inputChanged enables it again once a deployment is selected.
      setOkButtonEnabled(false);
      
      BuildRepositoryTest result = null;
      // Only a result of 1 counts as confirmation; any other result returns null, which the create
      // action passes on as "nothing created".
      if(showDialog() == 1) {
         try {
            // The test type is looked up by its registered key and instantiated reflectively; a
            // type of another class fails the cast and is reported below.
            result = (BuildRepositoryTest)TypeFactory.getInstance().getType("buildRepositoryTest").newInstance();
            result.setOption("compile.test.uml.document", documentField.getText());
            // Relies on OK being enabled only with a selected deployment; a null selection would
            // throw here and be wrapped below.
            result.setOption("compile.test.deployment", ((Deployment)deploymentModel.getSelectedItem()).getName());
            if(repositoryField != null && !repositoryField.getText().isEmpty())
               result.setOption("compile.test.repository", repositoryField.getText());
            // An empty project folder leaves the option unset, so the test keeps its own default.
            if(!projectFolderField.getText().isEmpty())
               result.setOption("compile.test.project.folder", projectFolderField.getText());
         }    
         catch (Exception exc) {
            // Any failure, including reflective instantiation, is turned into an unchecked
            // exception for the caller.
            throw new IllegalStateException("Could not create the Build Repository Test", exc);
         }
      }
      
      return result;
   }

   /**
    * Rows alternate between a full-width label and a text field that takes the spare width,
    * followed by a "..." button that ends the row with REMAINDER.
    */
   private void createGui() {
      setLayout(new GridBagLayout());

      GridBagConstraints c = new GridBagConstraints();
      c.anchor = GridBagConstraints.NORTHWEST;
      c.fill = GridBagConstraints.HORIZONTAL;

      // One constraints object is reused for every add; GridBagLayout copies it on each add, so
      // later changes do not affect components already added.
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.insets = new Insets(3, 11, 1, 7);
      final JLabel nameLabel = new JLabel("Uml Document");
      add(nameLabel, c);

      c.gridwidth = 1;
      c.weighty = 0.0;
      c.weightx = 1.0;
      c.insets = new Insets(2, 10, 5, 7);
      Properties properties = new Properties("ch.e2e.swing.swing");
      // Typing is limited by the absolute path pattern read from the swing properties bundle.
      documentField = new RegexTextField(properties.getString("absolutepath.pattern"));
      add(documentField, c);

      // Every change event reloads the deployments, so edits to the path immediately refresh the
      // list and the OK state.
      documentField.addInputFieldListener(new InputFieldListener() {

         public void inputFieldChanged(InputFieldEvent e) {
            inputChanged();
         }
      });
      // Empty text or an existing regular file passes; otherwise Swing keeps focus in the field.
      documentField.setInputVerifier(new InputVerifier() {
         
         @Override
         public boolean verify(JComponent input) {
            String text = documentField.getText();
            return text.isEmpty() || new File(text).isFile();
         }
      });
      
      c.weightx = 0.0;
      c.weighty = 1.0;
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.insets = new Insets(0, 0, 5, 10);
      final JButton browseButton = new JButton("...");
      browseButton.addActionListener(new ActionListener() {
         
         @Override
         public void actionPerformed(ActionEvent e) {
            browseUmlDocument();
         }
      });
      add(browseButton, c);

      c.gridwidth = GridBagConstraints.REMAINDER;
      c.insets = new Insets(5, 11, 1, 7);
      final JLabel deploymentLabel = new JLabel("Deployment");
      add(deploymentLabel, c);
      
      // Sorted model, so deployments appear in sort order, not descriptor order.
      deploymentModel = new SortedComboBoxModel<Deployment>();
      final InputComboBox comboBox = new InputComboBox();
      comboBox.setModel(deploymentModel);
      
      c.insets = new Insets(2, 10, 5, 7);
      add(comboBox, c);

      final JLabel projectFolderLabel = new JLabel("Project Folder");
      c.insets = new Insets(5, 11, 1, 7);
      add(projectFolderLabel, c);
      
      // Same path pattern as the document field, but the verifier below requires an existing
      // directory.
      projectFolderField = new RegexTextField(properties.getString("absolutepath.pattern"));
      c.gridwidth = 1;
      add(projectFolderField, c);
      projectFolderField.setInputVerifier(new InputVerifier() {
         
         @Override
         public boolean verify(JComponent input) {
            String text = projectFolderField.getText();
            return text.isEmpty() || new File(text).isDirectory();
         }
      });
      c.weightx = 0.0;
      c.weighty = 1.0;
      c.insets = new Insets(0, 0, 5, 10);
      c.gridwidth = GridBagConstraints.REMAINDER;
      final JButton projectFolderBrowseButton = new JButton("...");
      projectFolderBrowseButton.addActionListener(new ActionListener() {
         
         @Override
         public void actionPerformed(ActionEvent e) {
            browseProjectFolder();
         }
      });
      add(projectFolderBrowseButton, c);
   }

   /**
    * The filter keeps directories visible so the user can navigate; files pass when their
    * lower-cased name ends with ".xml" or ".xml.zip", e.g. "Model.XML.ZIP" becomes "model.xml.zip"
    * and is accepted.
    */
   private void browseUmlDocument() {
      final JFileChooser fileChooser = new JFileChooser(lastFolderSelection);
      fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      // Without the all-files filter, only the UML filter is offered.
      fileChooser.setAcceptAllFileFilterUsed(false);
      fileChooser.addChoosableFileFilter(new FileFilter() {
         
         @Override
         public boolean accept(File file) {
            String name = file.getName().toLowerCase();
            return file.isDirectory() || name.endsWith(".xml") || name.endsWith(".xml.zip");
         }

         @Override
         public String getDescription() {
            return "UML Model (*.xml, *.xml.zip)";
         }
      });
      if (fileChooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
         // Remembered so the next chooser in either browse method opens here.
         lastFolderSelection = fileChooser.getCurrentDirectory();
         documentField.setText(fileChooser.getSelectedFile().getAbsolutePath());
      }      
   }

   private void browseProjectFolder() {
      final JFileChooser fileChooser = new JFileChooser(lastFolderSelection);
      // Only folders can be chosen; no name filter is added.
      fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      fileChooser.setAcceptAllFileFilterUsed(false);
      if (fileChooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
         lastFolderSelection = fileChooser.getCurrentDirectory();
         projectFolderField.setText(fileChooser.getSelectedFile().getAbsolutePath());
      }
   }

   /**
    * Reloads deployments for the current document: clear the list, locate the project home, build
    * the document, run the descriptor task, then select the first deployment and derive the
    * project folder. OK is enabled only when something ends up selected.
    */
   private void inputChanged() {
      clearDeploymentBox();
      File file = new File(documentField.getText());

      // Empty text or a path that does not exist skips loading, leaving the list empty and OK
      // disabled.
      if(!documentField.getText().isEmpty() && file.exists()) {
         File projectsFolder = new File(E2EBuilderProject.locateProjectHome(file));
         UmlDocumentFactory factory = new UmlDocumentFactory(new UmlDocumentCompilerSettings(projectsFolder));
         UmlDocument umlDocument = factory.getUmlDocument(file);
         // The descriptor task must run before reading deployments, because they come from the
         // document's descriptor.
         new CompileProcess(umlDocument).run("Xmi2Descriptor_Task");
         // A document without a descriptor yields an empty list, so nothing is selected and OK
         // stays off.
         ArrayList<Deployment> allDeployments = umlDocument.hasDescriptor() ? umlDocument.getDescriptor().getAllDeployments() : new ArrayList<Deployment>();
         if(allDeployments.size() > 0) {
            deploymentModel.addAll(allDeployments);
            // The first deployment is preselected so OK can be enabled without further input.
            deploymentModel.setSelectedItem(allDeployments.get(0));
         }
         
         try {
            // The project home is offered as project folder only if it contains a ".e2ebuilder"
            // entry; otherwise the field is blanked.
            projectFolderField.setText(new File(projectsFolder,".e2ebuilder").exists() ? projectsFolder.getAbsolutePath() : "");       
         }
         catch (Exception e) {
            // Any exception while checking the folder also leaves the field empty.
            projectFolderField.setText("");
         }
      }
      setOkButtonEnabled(deploymentModel.getSelectedItem() != null);
   }

   /**
    * The selection is also cleared explicitly, so getSelectedItem reports null until a new
    * deployment is added.
    */
   private void clearDeploymentBox() {
      deploymentModel.clear();
      deploymentModel.setSelectedItem(null);
   }
}
