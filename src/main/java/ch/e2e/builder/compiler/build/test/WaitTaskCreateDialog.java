/*
 * Modal dialog that asks for a number of seconds and, when confirmed, builds a WaitTask with that
 * interval. createTest keeps one dialog instance in a static field, creating it on first use with
 * the given owner and reusing it afterwards, so the spinner keeps its last value between calls.
 * create shows the dialog and returns null unless it is confirmed.
 */
package ch.e2e.builder.compiler.build.test;

import ch.e2e.builder.compiler.build.WaitTask;
import ch.e2e.resource.ImageLoader;
import ch.e2e.swing.IntegerSpinner;
import ch.e2e.swing.ModalDialog;
import ch.e2e.test.TypeFactory;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;

/**
 * Dialog to specify a wait task.
 * <p>
 * Use the {@link #createTest(Frame)} method to retrieve a new {@link WaitTask}.
 *
 */
public class WaitTaskCreateDialog extends ModalDialog {

	/**
	 * Created on the first createTest call; later calls reuse it whatever owner they pass.
	 */
	private static WaitTaskCreateDialog waitTaskCreateDialog;
	private static final String logo = "ch/e2e/builder/compiler/test/images/Y-32x32.png";
    private static final ClassLoader classLoader = WaitTaskCreateDialog.class.getClassLoader();
    /**
     * The logo is loaded once, when the class is initialised, through the class's own class
     * loader.
     */
    private static final Icon E2EBUILDER_LOGO = ImageLoader.loadIcon(logo, true, classLoader);
	
	private IntegerSpinner secondsField;
	
	private WaitTaskCreateDialog(Frame owner) {
		super(owner, "Create a new Wait Task", "Create a new Wait Task", "", E2EBUILDER_LOGO, 3, false);
		createGui();
	}

	public static WaitTask createTest(Frame owner) {
		if (waitTaskCreateDialog == null) {
			waitTaskCreateDialog = new WaitTaskCreateDialog(owner);
		}
		return waitTaskCreateDialog.create();
	}

	public WaitTask create() {
		this.setOkButtonEnabled(true);
		WaitTask result = null;
		// Only a showDialog result of 1 builds a task; any other result returns null.
		if (showDialog() == 1) {
			try {
				// The task comes from the type factory under the name WaitTask; any failure there
				// or in setOption becomes an IllegalStateException.
				result  = (WaitTask) TypeFactory.getInstance().getType("WaitTask").newInstance();
				if (secondsField.getContent() != null) {
					// The seconds are stored as a string option.
					result.setOption("wait.task.interval", String.valueOf(secondsField.getContent()));
				}
			} catch (Exception e) {
				throw new IllegalStateException("Could not create the Wait Task", e);
			}
		}
		
		return result;
	}

	private void createGui() {
		this.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weighty = 0;
        c.weightx = 1;
        JLabel secondsLabel = new JLabel("Seconds");
        c.insets = new Insets(3, 11, 1, 7);
        this.add(secondsLabel, c);
        c.insets = new Insets(2, 10, 5, 7);
        // The spinner starts at 1 and steps by 1 between 1 and Integer.MAX_VALUE, so the model
        // never offers zero or a negative interval.
        SpinnerNumberModel inputModel = new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1);
        secondsField = new IntegerSpinner(inputModel);
        secondsField.setContent(1);
        this.add(secondsField, c);
	}

}
