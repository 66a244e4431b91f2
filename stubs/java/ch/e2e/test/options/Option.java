/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): a test or compare option.
 */
package ch.e2e.test.options;

import ch.e2e.util.StringTools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * An option of a test or compare: a value of type T under a key (the test option), with a default that may hold
 * <code>${key}</code> references to the run properties and to the other options.
 */
public abstract class Option<T> {

	private final String name;
	private final String testOption;
	private final int sortKey;
	private T value;
	private T defaultValue;
	private boolean required;
	private boolean inherited;
	private String dependencyString;
	private final List<String> dependencies = new ArrayList<String>();

	protected Option(String name, String testOption, T defaultValue, int sortKey) {
		this.name = name;
		this.testOption = testOption;
		this.defaultValue = defaultValue;
		this.sortKey = sortKey;
	}

	/**
	 * Converts the text of a definition file into a value.
	 */
	public abstract T createValue(String valueString);

	/**
	 * Converts a value into the text of a definition file; {@link #createValue(String)} reads it back.
	 */
	public String valueToString(Object value) {
		return value instanceof File ? ((File) value).getPath() : String.valueOf(value);
	}

	public String getName() {
		return name;
	}

	public int getSortKey() {
		return sortKey;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	public T getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(T defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public void setInherited(boolean inherited) {
		this.inherited = inherited;
	}

	/**
	 * Names an option whose value this option's default is computed from.
	 */
	public void addDependency(String key) {
		dependencies.add(key);
	}

	/**
	 * The text the tool shows for the default, computed from the dependencies.
	 */
	public void setDependencyString(String dependencyString) {
		this.dependencyString = dependencyString;
	}

	/**
	 * Writes <code>&lt;option name="key" value="..."/&gt;</code> into the parent when a value is set.
	 */
	public void toXml(Element parent) {
		if (value != null) {
			Element option = parent.getOwnerDocument().createElement("option");
			option.setAttribute("name", testOption);
			option.setAttribute("value", valueToString(value));
			parent.appendChild(option);
		}
	}

	/**
	 * Resolves the values of all options: each option's value (or else its default) as text, with the
	 * <code>${key}</code> references to the properties and to the other options replaced, and for each file
	 * value <code>${key.name}</code>, the file's name.
	 *
	 * @param options the options by key.
	 * @param properties the properties the options may refer to.
	 * @return the properties together with the resolved options.
	 */
	public static Map<String, String> resolve(Map<String, ? extends Option> options, Map<String, String> properties) {
		Map<String, String> result = new HashMap<String, String>(properties);
		for (Map.Entry<String, ? extends Option> entry : options.entrySet()) {
			Option option = entry.getValue();
			Object raw = option.getValue() != null ? option.getValue() : option.getDefaultValue();
			if (raw != null) {
				result.put(entry.getKey(), option.valueToString(raw));
			}
		}
		// Options refer to each other: resolve until nothing changes any more
		boolean changed = true;
		for (int pass = 0; changed && pass <= options.size(); pass++) {
			changed = false;
			for (Map.Entry<String, ? extends Option> entry : options.entrySet()) {
				String key = entry.getKey();
				String text = result.get(key);
				if (text == null) {
					continue;
				}
				String resolved = StringTools.replaceProperties(text, result);
				if (!resolved.equals(text)) {
					result.put(key, resolved);
					changed = true;
				}
				if (entry.getValue() instanceof FileOption) {
					String fileName = new File(resolved.replace('\\', '/')).getName();
					changed |= !fileName.equals(result.put(key + ".name", fileName));
				}
			}
		}
		return result;
	}
}
