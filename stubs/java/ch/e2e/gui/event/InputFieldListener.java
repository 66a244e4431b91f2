/*
 * Small working replacement of the maker's swing library (ch.e2e.swing), with the members this plug-in calls.
 */
package ch.e2e.gui.event;

import java.util.EventListener;

public interface InputFieldListener extends EventListener {

	void inputFieldChanged(InputFieldEvent e);
}
