/*
 * Small working replacement of the maker's swing library (ch.e2e.swing), with the members this plug-in calls.
 */
package ch.e2e.gui.event;

import java.util.EventObject;

/**
 * The text of an input field changed.
 */
public class InputFieldEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public InputFieldEvent(Object source) {
		super(source);
	}
}
