/*
 * Small working replacement of the maker's swing library (ch.e2e.swing), with the members this plug-in calls.
 */
package ch.e2e.swing;

import javax.swing.JCheckBox;

public class InputCheckBox extends JCheckBox {

	private static final long serialVersionUID = 1L;

	public InputCheckBox(String text, boolean selected) {
		super(text, selected);
	}
}
