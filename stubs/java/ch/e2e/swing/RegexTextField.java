/*
 * Small working replacement of the maker's swing library (ch.e2e.swing), with the members this plug-in calls.
 */
package ch.e2e.swing;

import ch.e2e.gui.event.InputFieldEvent;
import ch.e2e.gui.event.InputFieldListener;

import java.util.regex.Pattern;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field that tells its listeners of each change, and whether the text matches its pattern.
 */
public class RegexTextField extends InputTextField {

	private static final long serialVersionUID = 1L;
	private final Pattern pattern;

	public RegexTextField(String pattern) {
		this.pattern = Pattern.compile(pattern);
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

	public boolean isInputValid() {
		return pattern.matcher(getText()).matches();
	}

	public void addInputFieldListener(InputFieldListener listener) {
		listenerList.add(InputFieldListener.class, listener);
	}

	private void fireInputFieldChanged() {
		InputFieldEvent event = new InputFieldEvent(this, isInputValid());
		for (InputFieldListener listener : listenerList.getListeners(InputFieldListener.class)) {
			listener.inputFieldChanged(event);
		}
	}
}
