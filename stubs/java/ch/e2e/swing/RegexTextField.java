/*
 * Small working replacement of the maker's swing library (ch.e2e.swing), with the members this plug-in calls.
 */
package ch.e2e.swing;

import ch.e2e.gui.event.InputFieldEvent;
import ch.e2e.gui.event.InputFieldListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field that tells its listeners of each change; the dialogs check the text themselves.
 */
public class RegexTextField extends InputTextField {

	private static final long serialVersionUID = 1L;
	public RegexTextField(String pattern) {
		getDocument().addDocumentListener(new DocumentListener() {

			public void insertUpdate(DocumentEvent e) {
				fireInputFieldChanged();
			}

			public void removeUpdate(DocumentEvent e) {
				fireInputFieldChanged();
			}

			public void changedUpdate(DocumentEvent e) {
				fireInputFieldChanged();
			}
		});
	}

	public void addInputFieldListener(InputFieldListener listener) {
		listenerList.add(InputFieldListener.class, listener);
	}

	private void fireInputFieldChanged() {
		InputFieldEvent event = new InputFieldEvent(this);
		for (InputFieldListener listener : listenerList.getListeners(InputFieldListener.class)) {
			listener.inputFieldChanged(event);
		}
	}
}
