/*
 * Small working replacement of the maker's swing library (ch.e2e.swing), with the members this plug-in calls.
 */
package ch.e2e.swing.model;

import java.util.Collection;

import javax.swing.DefaultComboBoxModel;

/**
 * A combo box model kept sorted by the items' display text.
 */
public class SortedComboBoxModel<T> extends DefaultComboBoxModel<T> {

	private static final long serialVersionUID = 1L;

	public void add(T item) {
		int index = 0;
		while (index < getSize() && String.valueOf(getElementAt(index)).compareTo(String.valueOf(item)) <= 0) {
			index++;
		}
		insertElementAt(item, index);
	}

	public void addAll(Collection<? extends T> items) {
		for (T item : items) {
			add(item);
		}
	}

	public void clear() {
		removeAllElements();
	}
}
