/*
 * Small working replacement of the maker's swing library (ch.e2e.swing), with the members this plug-in calls.
 */
package ch.e2e.swing;

import javax.swing.JComboBox;

public class InputComboBox<T> extends JComboBox<T> {

	private static final long serialVersionUID = 1L;
}
