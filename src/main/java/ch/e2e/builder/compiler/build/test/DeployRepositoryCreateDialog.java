/*
 * Modal dialog that collects a repository file, host, port and optional credentials, then turns
 * them into a configured DeployTest. createTest builds one shared dialog on first use and reuses
 * it, so the field values stay between calls. create disables OK, shows the dialog and, on OK,
 * copies the repository path and every non-empty field into test options. Only edits to the
 * repository field call inputChanged, which enables OK whenever that field is not empty.
 */
package ch.e2e.builder.compiler.build.test;

import ch.e2e.builder.compiler.build.DeployTest;
import ch.e2e.gui.event.InputFieldEvent;
import ch.e2e.gui.event.InputFieldListener;
import ch.e2e.resource.ImageLoader;
import ch.e2e.resource.Properties;
import ch.e2e.swing.InputPasswordField;
import ch.e2e.swing.InputTextField;
import ch.e2e.swing.IntegerSpinner;
import ch.e2e.swing.ModalDialog;
import ch.e2e.swing.RegexTextField;
import ch.e2e.test.TypeFactory;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Icon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;
import javax.swing.filechooser.FileNameExtensionFilter;

public class  DeployRepositoryCreateDialog extends ModalDialog 
{
   private final static Icon E2EBUILDER_LOGO = ImageLoader.loadIcon(
         "ch/e2e/builder/compiler/test/images/Y-32x32.png", true, BuildRepositoryCreateDialog.class.getClassLoader());
   /**
    * Single instance shared by every createTest call; the first caller's frame remains the owner.
    */
   private static DeployRepositoryCreateDialog dlg;
   
   private Frame owner;
   private RegexTextField repositoryField;
   private InputTextField hostField;
   private IntegerSpinner portField;
   private InputTextField userField;
   private InputPasswordField passwordField;
   /**
    * Start folder for the repository chooser, updated after each approved selection.
    */
   private File lastFolderSelection;

   private DeployRepositoryCreateDialog(Frame owner) {
      super(owner, "Create a new Deploy Repository Test", "Create a new Deploy Repository Test", "", E2EBUILDER_LOGO,
            3, false);
      this.owner = owner;
      
      String projectHome = System.getProperty("ch.e2e.builder.base.home");
      lastFolderSelection = new File(projectHome == null ? "" : projectHome);
      createGui();
   }
   
   /**
    * Lazy creation: built on the first call, reused afterwards.
    */
   public static DeployTest createTest(Frame owner) {
      if(dlg == null)
         dlg = new DeployRepositoryCreateDialog(owner);
      return dlg.create();
   }

   public DeployTest create() {
      // OK starts disabled even if the repository field still holds a path from the last call; it
      // turns on only when that field fires a change.
      setOkButtonEnabled(false);
      DeployTest result = null;
      // Any result other than 1 returns null, which the create action treats as cancelled.
      if(showDialog() == 1) {
         try {
            // Instantiated reflectively through the type registered under this key; a mismatched
            // type fails the cast and is wrapped below.
            result = (DeployTest)TypeFactory.getInstance().getType("DeployRepository").newInstance();
            // The repository path is always set, because OK requires it to be non-empty.
            result.setOption("repository.deploy.file", repositoryField.getText());
            if(!userField.getText().isEmpty())
               result.setOption("repository.deploy.auth.user", userField.getText());
            // The password characters are turned into a String and stored only when non-empty.
            if(!String.valueOf(passwordField.getPassword()).isEmpty())
               result.setOption("repository.deploy.auth.password", String.valueOf(passwordField.getPassword()));
            if(!hostField.getText().isEmpty())
               result.setOption("repository.deploy.url.host", hostField.getText());
            // The spinner starts at 8080, so the port is normally always written.
            if(portField.getContent() != null)
               result.setOption("repository.deploy.url.port", String.valueOf(portField.getContent()));
         }    
         catch (Exception exc) {
            throw new IllegalStateException("Could not create the Deploy Repository Test", exc);
         }
      }
      
      return result;
   }

   private void createGui() {
      setLayout(new GridBagLayout());

      GridBagConstraints c = new GridBagConstraints();
      c.anchor = GridBagConstraints.NORTHWEST;
      c.fill = GridBagConstraints.HORIZONTAL;

      // The label spans the full row; the repository field then takes the spare width, with the
      // "..." button ending the row.
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.weighty = 0.0;
      c.weightx = 1.0;
      c.insets = new Insets(3, 11, 1, 7);
      final JLabel repositoryLabel = new JLabel("Repository");
      add(repositoryLabel, c);

      Properties properties = new Properties("ch.e2e.swing.swing");
      repositoryField = new RegexTextField(properties.getString("absolutepath.pattern"));
      c.gridwidth = 1;
      c.insets = new Insets(2, 10, 5, 7);
      add(repositoryField, c);
      repositoryField.addInputFieldListener(new InputFieldListener() {

         public void inputFieldChanged(InputFieldEvent e) {
            inputChanged();
         }
      });
      // Empty text or an existing regular file passes; otherwise Swing keeps focus in the field.
      repositoryField.setInputVerifier(new InputVerifier() {
         
         @Override
         public boolean verify(JComponent input) {
            String text = repositoryField.getText();
            return text.isEmpty() || new File(text).isFile();
         }
      });
      
      c.weightx = 0.0;
      c.insets = new Insets(0, 0, 5, 10);
      c.gridwidth = GridBagConstraints.REMAINDER;
      final JButton repositoryBrowseButton = new JButton("...");
      repositoryBrowseButton.addActionListener(new ActionListener() {
         
         @Override
         public void actionPerformed(ActionEvent e) {
            browseRepository();
         }
      });
      add(repositoryBrowseButton, c);

      final JLabel hostLabel = new JLabel("Host");
      c.insets = new Insets(3, 11, 1, 7);
      c.weightx = 1.0;
      add(hostLabel, c);
      
      c.insets = new Insets(2, 10, 5, 7);
      // Built with "localhost" as its initial argument, so the host field is not empty by default.
      hostField = new InputTextField("localhost");
      add(hostField, c);

      final JLabel portLabel = new JLabel("Port");
      c.insets = new Insets(3, 11, 1, 7);
      c.weightx = 1.0;
      add(portLabel, c);
      
      c.insets = new Insets(2, 10, 5, 7);
      // Ports are limited to 1 to 65535 in steps of 1, starting at 8080.
      SpinnerNumberModel inputModel = new SpinnerNumberModel(8080, 1,65535,1);
      portField = new IntegerSpinner(inputModel);
      portField.setContent(8080);

      add(portField, c);

      c.insets = new Insets(3, 11, 1, 7);
      final JLabel userLabel = new JLabel("User");
      c.weightx = 1.0;
      add(userLabel, c);
      
      c.insets = new Insets(2, 10, 5, 7);
      userField = new InputTextField();
      add(userField, c);

      final JLabel passwordLabel = new JLabel("Password");
      c.insets = new Insets(5, 11, 1, 7);
      add(passwordLabel, c);

      passwordField = new InputPasswordField();
      c.insets = new Insets(2, 10, 5, 7);
      add(passwordField, c);
   }

   /**
    * One filter per repository kind (.rep, .jar, .zip), matched case-insensitively, with
    * directories kept visible for navigation; only one filter applies at a time, and all-files is
    * not offered.
    */
   private void browseRepository() {
      final JFileChooser fileChooser = new JFileChooser(lastFolderSelection);
      fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      fileChooser.setAcceptAllFileFilterUsed(false);
      fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("E2E Bridge Repository (*.rep)", "rep"));
      fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Java repository (*.jar)", "jar"));
      fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Node.js repository (*.zip)", "zip"));
      if (fileChooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
         // Remembered so the next browse opens in the same folder.
         lastFolderSelection = fileChooser.getCurrentDirectory();
         repositoryField.setText(fileChooser.getSelectedFile().getAbsolutePath());
      }      
   }

   /**
    * OK depends only on the repository path being non-empty; host, port and credentials are
    * optional.
    */
   private void inputChanged() {
      setOkButtonEnabled(!repositoryField.getText().isEmpty());
   }
}
