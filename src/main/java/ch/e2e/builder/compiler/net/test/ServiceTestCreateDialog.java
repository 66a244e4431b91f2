/*
 * Modal dialog that gathers the settings for service start and stop tests and turns them into
 * configured test objects. One instance is kept in a static field and reused: each create call
 * retitles the window, adds or removes the timeout row, reloads the service names from the
 * project's deployment descriptors, shows the dialog and, when it returns 1, builds one or two
 * tests from the field values. All rows share one GridBagConstraints field, so the order of the
 * add calls fixes the row order, and each step sets its own insets before adding.
 */
package ch.e2e.builder.compiler.net.test;

import ch.e2e.builder.base.project.E2EBuilderProject;
import ch.e2e.builder.compiler.build.test.BuildRepositoryCreateDialog;
import ch.e2e.builder.compiler.descriptor.Deployment;
import ch.e2e.builder.compiler.document.UmlDocument;
import ch.e2e.builder.compiler.document.UmlDocumentCompilerSettings;
import ch.e2e.builder.compiler.document.UmlDocumentFactory;
import ch.e2e.builder.compiler.net.ServiceTest;
import ch.e2e.resource.ImageLoader;
import ch.e2e.swing.InputCheckBox;
import ch.e2e.swing.InputPasswordField;
import ch.e2e.swing.InputTextField;
import ch.e2e.swing.IntegerSpinner;
import ch.e2e.swing.ModalDialog;
import ch.e2e.swing.model.SortedComboBoxModel;
import ch.e2e.test.TypeFactory;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ComboBoxEditor;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

@SuppressWarnings("unchecked")
public class ServiceTestCreateDialog extends ModalDialog {

    private static final Icon E2EBUILDER_LOGO = ImageLoader.loadIcon("ch/e2e/builder/compiler/test/images/Y-32x32.png", true, BuildRepositoryCreateDialog.class.getClassLoader());
    /**
     * Shared instance, created on the first createTest call and reused afterwards, so only the
     * owner passed on that first call is ever used.
     */
    private static ServiceTestCreateDialog dlg;
	private SortedComboBoxModel<String> serviceBoxModel;
	/**
	 * Layout constraints shared by every add call; GridBagLayout copies them when a component is
	 * added, so later changes only affect components added afterwards.
	 */
	private GridBagConstraints c;
	private InputTextField hostField;
	private IntegerSpinner portField;
	private InputTextField userField;
	private InputPasswordField passwordField;
	private InputCheckBox createAlsoCheckBox;
	private JComboBox serviceComboBox;
	private SortedComboBoxModel<String> serviceTypeBoxModel;
	private JComboBox serviceTypeComboBox;
	private JLabel timeoutLabel = new JLabel("Timeout");
	/**
	 * The range starts at -1, which is also the initial value; the spinner only appears in the
	 * layout in stop mode.
	 */
	private IntegerSpinner timeoutSpinner = new IntegerSpinner(new SpinnerNumberModel(-1, -1, Integer.MAX_VALUE, 1));
	/**
	 * Records whether the timeout label and spinner are in the layout, so a repeated addTimeout or
	 * removeTimeout call does nothing.
	 */
	private boolean timeoutVisible = false;

	private ServiceTestCreateDialog(Frame owner) {
		super(owner, "", "", "", E2EBUILDER_LOGO, 3, false);
		createGui();
	}

	public static ServiceTest[] createTest(Frame owner, boolean startService) {
		if (dlg == null) {
			dlg = new ServiceTestCreateDialog(owner);
		}
		// Each call rebuilds the service list and resets the controls before showing the same
		// window again.
		return dlg.create(startService);
	}

	public ServiceTest[] create(boolean startService) {
		// Titles are set first because addTimeout replaces the check box object, and the
		// setSelected call below must reach the instance now on screen.
		setTitles(startService);
		// OK stays disabled until checkOkButton sees text in the service editor.
		setOkButtonEnabled(false);
		ServiceTest[] result = null;
		fillComboBox();
		createAlsoCheckBox.setSelected(true);

		// Only a return of 1 builds tests; any other value leaves result null for the caller.
		if (showDialog() == 1) {
			try {
				// With the box ticked both tests are made, start first and stop second, whichever
				// mode the dialog was opened in.
				if (createAlsoCheckBox.isSelected()) {
					result = new ServiceTest[2];
					result[0] = (ServiceTest) TypeFactory.getInstance().getType("startservice").newInstance();
					fillServiceTest(result[0], true);
					result[1] = (ServiceTest) TypeFactory.getInstance().getType("stopservice").newInstance();
					fillServiceTest(result[1], false);
				} else {
					result = new ServiceTest[1];
					if (startService) {
						result[0] = (ServiceTest) TypeFactory.getInstance().getType("startservice").newInstance();
						fillServiceTest(result[0], true);
					} else {
						result[0] = (ServiceTest) TypeFactory.getInstance().getType("stopservice").newInstance();
						fillServiceTest(result[0], false);
					}
				}
			} catch (Exception e) {
				// Failures in the type lookup or instantiation surface as an unchecked exception
				// that keeps the cause.
				throw new IllegalStateException("Could not create the Service Test", e);
			}
		}
		return result;
	}

	/**
	 * Copies the dialog values into one test as string options; an empty user, password or host
	 * and a null port leave that option unset.
	 */
	private void fillServiceTest(ServiceTest serviceTest, boolean startService) {
		// The service name comes from the model's selected item, while the OK check reads the
		// editor text.
		serviceTest.setOption("service.test.service", (String) serviceBoxModel.getSelectedItem());
		if (!userField.getText().isEmpty()) {
			serviceTest.setOption("service.test.username", userField.getText());
		}
		if (!String.valueOf(passwordField.getPassword()).isEmpty()) {
			serviceTest.setOption("service.test.password", String.valueOf(passwordField.getPassword()));
		}
		if (!hostField.getText().isEmpty()) {
			serviceTest.setOption("service.test.host", hostField.getText());
		}
		if (portField.getContent() != null) {
			serviceTest.setOption("service.test.port", String.valueOf(portField.getContent()));
		}
		serviceTest.setServiceType((String) serviceTypeComboBox.getSelectedItem());
		if (!startService) {
			// Only stop tests get the timeout, written as the spinner value's string form, so the
			// default becomes "-1".
			serviceTest.setOption("service.test.stop.timeout", String.valueOf(timeoutSpinner.getValue()));
		}
	}

	/**
	 * Start mode only relabels the existing check box and hides the timeout; stop mode inserts the
	 * timeout rows, which also recreates the check box with its stop-mode text.
	 */
	private void setTitles(boolean startService) {
		if (startService) {
			setTitle("Create a Start Service Test");
			setInternalTitle("Create a Start Service Test");
			setSubtitle("Please enter the parameters for the new test");
			createAlsoCheckBox.setText("Create also a Stop Test for the selected service");
			removeTimeout();
		} else {
			setTitle("Create a Stop Service Test");
			setInternalTitle("Create a Stop Service Test");
			setSubtitle("Please enter the parameters for the new test");
			addTimeout();
		}
	}

	private void removeTimeout() {
		if (timeoutVisible) {
			remove(timeoutLabel);
			remove(timeoutSpinner);
			timeoutVisible = false;
		}
	}

	/**
	 * The check box is removed and added again after the timeout rows so that it stays on the last
	 * row, since every component with REMAINDER width takes its own row in the order it is added.
	 */
	private void addTimeout() {
		if (!timeoutVisible) {
			remove(createAlsoCheckBox);
			// Resets the label insets because c still holds the field insets from the last add.
			c.insets = new Insets(3, 11, 1, 7);
			c.weightx = 1;
			add(timeoutLabel, c);
			add(timeoutSpinner, c);
			addAlsoCheckBox("Create also a Start Test for the selected service");
			timeoutVisible = true;
		}
	}

	/**
	 * The order of these calls is the top-to-bottom row order; the check box starts with empty
	 * text, which setTitles later replaces.
	 */
	private void createGui() {
		c = initLayout();
		addServiceType();
		addServiceComboBox();
		addHost();
		addPort();
		addUser();
		addPassword();
		addAlsoCheckBox("");
		addFocusOnServiceComboBox();
	}

	private GridBagConstraints initLayout() {
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		// REMAINDER ends the row after each component, giving a single column of label and field
		// pairs.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weighty = 0;
		c.weightx = 1;
		c.insets = new Insets(3, 11, 1, 7);
		return c;
	}

	private void addServiceType() {
		JLabel serviceTypeLabel = new JLabel("Service Type");
		c.insets = new Insets(5, 11, 1, 7);
		add(serviceTypeLabel, c);
		// The three fixed service types, with the xUML entry preselected.
		serviceTypeBoxModel = new SortedComboBoxModel();
		serviceTypeBoxModel.add("E2E xUML Service");
		serviceTypeBoxModel.add("E2E Node.js Service");
		serviceTypeBoxModel.add("E2E Java Service");
		serviceTypeComboBox = new JComboBox(serviceTypeBoxModel);
		serviceTypeComboBox.setSelectedItem("E2E xUML Service");
		c.insets = new Insets(2, 10, 5, 7);
		add(serviceTypeComboBox, c);
	}

	private void addServiceComboBox() {
		JLabel serviceLabel = new JLabel("E2E Service");
		add(serviceLabel, c);

		serviceBoxModel = new SortedComboBoxModel<String>();
		serviceComboBox = new JComboBox(serviceBoxModel);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(2, 10, 5, 7);
		// Editable, so a service name that is not in the list can be typed in.
		serviceComboBox.setEditable(true);
		
		ComboBoxEditor editor = serviceComboBox.getEditor();
	    // Typing only fires document events, so this listener rechecks the OK button on each edit;
	    // the instanceof test skips editors that are not text fields.
	    if(editor.getEditorComponent() instanceof JTextField) {
	        (((JTextField) editor.getEditorComponent()).getDocument()).addDocumentListener(new DocumentListener(){
	            @Override
	            public void insertUpdate(DocumentEvent e) {
	            	checkOkButton();
	            }

	            @Override
	            public void removeUpdate(DocumentEvent e) {
	            	checkOkButton();
	            }

	            @Override
	            public void changedUpdate(DocumentEvent e) {
	            	checkOkButton();
	            }
	        });	      
	    }
	    
		// Choosing an entry from the list fires item events instead, which run the same check.
		serviceComboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				checkOkButton();
			}
		});
		
		add(serviceComboBox, c);
	}

	private void addHost() {
		JLabel hostLabel = new JLabel("Host");
		c.insets = new Insets(3, 11, 1, 7);
		c.weightx = 1;
		add(hostLabel, c);
		c.insets = new Insets(2, 10, 5, 7);
		hostField = new InputTextField("localhost");
		add(hostField, c);
	}

	private void addPort() {
		JLabel portLabel = new JLabel("Port");
		c.insets = new Insets(3, 11, 1, 7);
		c.weightx = 1;
		add(portLabel, c);
		c.insets = new Insets(2, 10, 5, 7);
		// The port range is 1 to 65535, with 8080 as the default.
		SpinnerNumberModel inputModel = new SpinnerNumberModel(8080, 1, 65535, 1);
		portField = new IntegerSpinner(inputModel);
		portField.setContent(8080);
		add(portField, c);
	}

	private void addUser() {
		JLabel userLabel = new JLabel("User");
		c.insets = new Insets(3, 11, 1, 7);
		c.weightx = 1;
		add(userLabel, c);
		c.insets = new Insets(2, 10, 5, 7);
		userField = new InputTextField();
		add(userField, c);
	}

	private void addPassword() {
		JLabel passwordLabel = new JLabel("Password");
		c.insets = new Insets(5, 11, 1, 7);
		add(passwordLabel, c);
		passwordField = new InputPasswordField();
		c.insets = new Insets(2, 10, 5, 7);
		add(passwordField, c);
	}

	/**
	 * Creates a new check box on each call and stores it in the field, so create and
	 * fillServiceTest read the one added last.
	 */
	private void addAlsoCheckBox(String text) {
		createAlsoCheckBox = new InputCheckBox(text, true);
		add(createAlsoCheckBox, c);
	}

	private void addFocusOnServiceComboBox() {
	    // windowOpened fires only the first time the window is shown, so with the reused dialog
	    // the focus request happens once.
	    addWindowListener(new WindowAdapter() {
	      @Override
	      public void windowOpened(WindowEvent e) {
	        serviceComboBox.requestFocus();
	      }
	    });
	}
	
	/**
	 * Rebuilds the list on every create from all UML documents in the project folder, taking the
	 * deployment names of those with a descriptor; documents without one add nothing.
	 */
	private void fillComboBox() {
		serviceBoxModel.clear();
	    UmlDocument[] umlDocuments = new UmlDocumentFactory(new UmlDocumentCompilerSettings(new File(E2EBuilderProject.getProjectFolderName()))).getAllDocuments();
        ArrayList<String> deployments = new ArrayList<>();
        for (UmlDocument umlDocument : umlDocuments) {
			if (umlDocument.hasDescriptor()) {
       		   ArrayList<Deployment> allDeployments = umlDocument.getDescriptor().getAllDeployments();
			   for (Deployment deployment : allDeployments) {
       		      deployments.add(deployment.getName());
        	   }
			}
        }      
        // Names are added in one batch after the scan; if no document has a descriptor the list
        // stays empty, and only a typed name can enable OK.
        serviceBoxModel.addAll(deployments);
	}

	/**
	 * Reads the editor text rather than the selection, so a typed name counts; null or empty text
	 * disables OK.
	 */
	private void checkOkButton() {
		String item = (String) serviceComboBox.getEditor().getItem();
		setOkButtonEnabled(item != null && !item.isEmpty());
	}

}
