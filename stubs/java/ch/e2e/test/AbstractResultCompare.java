/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): the base of the compares.
 */
package ch.e2e.test;

import ch.e2e.test.options.Option;
import ch.e2e.test.options.StringOption;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The options of a compare, read from its element in the test definition:
 * <code>&lt;compare type="..." name="..."&gt;&lt;option name="key" value="..."/&gt;...&lt;/compare&gt;</code>.
 */
public abstract class AbstractResultCompare implements ResultCompare {

	private final Map<String, Option> options = new LinkedHashMap<String, Option>();
	private final StringOption nameOption = new StringOption("Name", "compare.name", -1);
	private TypeFactory.Type type;

	protected AbstractResultCompare() {
		createOptions();
	}

	protected abstract void createOptions();

	public TestResult getTestResult(ErrorDetail errorDetail, boolean includeHiddenData, Map<String, String> properties) {
		return errorDetail.getTestResult() != null ? errorDetail.getTestResult() : getTestResult(includeHiddenData, properties);
	}

	// A compare with no reference data of its own has none to take, move or remove.

	public void test2Reference(Map<String, String> properties) throws IOException {
	}

	public void moveReferenceData(File oldReferenceFolder, File newReferenceFolder, Map<String, String> runProperties) throws IOException {
	}

	public void removeReferenceData(Map<String, String> properties) {
	}

	public TypeFactory.Type getType() {
		return type;
	}

	public void setType(TypeFactory.Type type) {
		this.type = type;
	}

	public StringOption getNameOption() {
		return nameOption;
	}

	public String getName() {
		return nameOption.getValue();
	}

	public Map<String, Option> getOptions() {
		return options;
	}

	public Option getOption(String key) {
		return options.get(key);
	}

	public void addOption(String key, Option option) {
		options.put(key, option);
	}

	/**
	 * @return the sort key of the option, or -1 if there is none.
	 */
	public int getOptionIndex(String key) {
		Option option = options.get(key);
		return option == null ? -1 : option.getSortKey();
	}

	/**
	 * @param runProperties the run properties of the test, which the option's value may refer to as
	 *            <code>${key}</code>, as it may to the other options of this compare.
	 * @return the option's value, or else its default, resolved.
	 */
	public Object getOptionValue(String key, Map<String, String> runProperties) {
		Option option = options.get(key);
		String resolved = Option.resolve(options, runProperties).get(key);
		return option == null || resolved == null ? null : option.createValue(resolved);
	}

	public void init(Element options) {
		if (options.hasAttribute("name")) {
			nameOption.setValue(options.getAttribute("name"));
		}
		readOptions(options);
	}

	/**
	 * Takes the options that the suite sets for all compares of this type.
	 */
	public void setGlobalTestOptions(Element options) {
		readOptions(options);
	}

	private void readOptions(Element parent) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element && "option".equals(child.getNodeName())) {
				Element element = (Element) child;
				Option option = options.get(element.getAttribute("name"));
				if (option == null) {
					throw new IllegalArgumentException("Unknown option '" + element.getAttribute("name") + "' of " + getClass().getSimpleName());
				}
				option.setValue(option.createValue(element.getAttribute("value")));
			}
		}
	}
}
