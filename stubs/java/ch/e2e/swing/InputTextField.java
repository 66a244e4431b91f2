/*
 * Small working replacement of the maker's swing library (ch.e2e.swing), with the members this plug-in calls.
 */
package ch.e2e.swing;

import javax.swing.JTextField;

public class InputTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	public InputTextField() {
		super(20);
	}

	public InputTextField(String text) {
		super(text, 20);
	}
}
