/*
 * Small working replacement of the maker's swing library (ch.e2e.swing), with the members this plug-in calls.
 */
package ch.e2e.swing;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A spinner of whole numbers.
 */
public class IntegerSpinner extends JSpinner {

	private static final long serialVersionUID = 1L;

	public IntegerSpinner(SpinnerNumberModel model) {
		super(model);
	}

	public Integer getContent() {
		Object value = getValue();
		return value instanceof Number ? ((Number) value).intValue() : null;
	}

	public void setContent(Integer content) {
		setValue(content);
	}
}
