/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): the base of every test.
 */
package ch.e2e.test;

import ch.e2e.test.options.FileOption;
import ch.e2e.test.options.Option;
import ch.e2e.test.options.StringOption;
import ch.e2e.util.StringTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestListener;

import org.custommonkey.xmlunit.XMLTestCase;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A test of the E2E regression test tool: a JUnit test with options, sources and compares. Running it runs
 * {@link #doTest()} and then the {@link ResultCompare#doTest(E2ETest)} of each compare of its result.
 */
public abstract class E2ETest extends XMLTestCase implements TestListener {

	private final Map<String, Option> options = new LinkedHashMap<String, Option>();
	private final Map<String, Option> sources = new LinkedHashMap<String, Option>();
	private final StringOption nameOption = new StringOption("Name", "test.name", 0);
	private E2ETestCase owner;
	private TypeFactory.Type type;
	private E2ETestResult result;
	private File testFolder;
	private File referenceFolder;

	protected E2ETest() {
		createOptions();
	}

	public abstract void doTest() throws Exception;

	/**
	 * @return the type name of the compare that fits the test, or null.
	 */
	public abstract String getRecommendedCompareType();

	protected abstract void createOptions();

	/**
	 * Called for each compare of the result once the test's folders are known.
	 */
	public void prepareCompareType(ResultCompare compare) {
	}

	public void prepareCompareTypes() {
		for (ResultCompare compare : result.getResultCompares()) {
			prepareCompareType(compare);
		}
	}

	/**
	 * Creates the compares that the test's definition names in its <code>&lt;compare type="..."&gt;</code>
	 * elements.
	 *
	 * @param testcase the test's element in the definition, or null for none.
	 */
	protected E2ETestResult createTestResult(Element testcase) {
		E2ETestResult created = new E2ETestResult(getName());
		for (Element compareElement : childElements(testcase, "compare")) {
			try {
				ResultCompare compare = (ResultCompare) TypeFactory.getInstance().getType(compareElement.getAttribute("type")).newInstance();
				compare.init(compareElement);
				created.getResultCompares().add(compare);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Could not create compare " + compareElement.getAttribute("type"), e);
			}
		}
		setResult(created);
		return created;
	}

	/**
	 * @return the child elements of that name; none for a null parent.
	 */
	static List<Element> childElements(Element parent, String name) {
		List<Element> elements = new ArrayList<Element>();
		for (Node child = parent == null ? null : parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && name.equals(child.getNodeName())) {
				elements.add((Element) child);
			}
		}
		return elements;
	}

	static NodeList nodeList(final List<Element> elements) {
		return new NodeList() {
			public Node item(int index) {
				return index < elements.size() ? elements.get(index) : null;
			}

			public int getLength() {
				return elements.size();
			}
		};
	}

	/**
	 * Reads the <code>&lt;source name="..." value="..." [type="file"]/&gt;</code> elements of the definition; a
	 * value may refer to the run properties as <code>${key}</code>.
	 */
	public void readSources(NodeList sourceElements, boolean inherited) {
		for (int i = 0; i < sourceElements.getLength(); i++) {
			Element element = (Element) sourceElements.item(i);
			String name = element.getAttribute("name");
			Option source = "file".equals(element.getAttribute("type")) ? new FileOption(name, 0) : new StringOption(name, 0);
			source.setValue(source.createValue(StringTools.replaceProperties(element.getAttribute("value"), getRunProperties())));
			source.setInherited(inherited);
			sources.put(name, source);
		}
	}

	/**
	 * @return the source of that name, or null.
	 */
	public Option getSource(String name) {
		return sources.get(name);
	}

	public void addOption(String key, Option option) {
		options.put(key, option);
	}

	public Option getOption(String key) {
		return options.get(key);
	}

	public Map<String, Option> getOptions() {
		return options;
	}

	/**
	 * Sets an option from its text, as a definition file holds it.
	 *
	 * @throws IllegalArgumentException if the test has no such option.
	 */
	public void setOption(String key, String value) {
		Option option = options.get(key);
		if (option == null) {
			throw new IllegalArgumentException("Unknown option '" + key + "' of " + getClass().getSimpleName());
		}
		option.setValue(option.createValue(value));
	}

	/**
	 * @return the option's value, or else its default, with <code>${key}</code> references resolved.
	 */
	public Object getOptionValue(String key) {
		Option option = options.get(key);
		String resolved = getRunProperties().get(key);
		return option == null || resolved == null ? null : option.createValue(resolved);
	}

	public StringOption getNameOption() {
		return nameOption;
	}

	/**
	 * @return the suite's properties, each option as <code>${key}</code> and, for a file,
	 *         <code>${key.name}</code> as its file name.
	 */
	public Map<String, String> getRunProperties() {
		Map<String, String> properties = owner == null ? Collections.<String, String>emptyMap() : owner.getParent().getProperties();
		return Option.resolve(options, properties);
	}

	@Override
	public String getName() {
		Map<String, String> properties = getRunProperties();
		String name = nameOption.getValue() != null ? nameOption.getValue() : nameOption.getDefaultValue();
		if (name == null) {
			name = type != null ? type.getName() : getClass().getSimpleName();
		}
		return StringTools.replaceProperties(name, properties);
	}

	public E2ETestCase getOwner() {
		return owner;
	}

	public void setOwner(E2ETestCase owner) {
		this.owner = owner;
	}

	public TypeFactory.Type getType() {
		return type;
	}

	void setType(TypeFactory.Type type) {
		this.type = type;
	}

	public E2ETestResult getResult() {
		return result;
	}

	public void setResult(E2ETestResult result) {
		this.result = result;
	}

	public File getTestFolder() {
		return testFolder;
	}

	public void setTestFolder(File testFolder) {
		this.testFolder = testFolder;
	}

	public File getReferenceFolder() {
		return referenceFolder;
	}

	public void setReferenceFolder(File referenceFolder) {
		this.referenceFolder = referenceFolder;
	}

	/**
	 * Checks the required options (an empty text is missing), runs the test, then its compares.
	 */
	@Override
	protected void runTest() throws Throwable {
		for (Map.Entry<String, Option> option : options.entrySet()) {
			if (option.getValue().isRequired()) {
				Object value = getOptionValue(option.getKey());
				assertFalse("Option '" + option.getKey() + "' is required.", value == null || value.toString().isEmpty());
			}
		}
		doTest();
		if (result != null) {
			for (ResultCompare compare : result.getResultCompares()) {
				compare.doTest(this);
			}
		}
	}

	/**
	 * Deletes what the test produced; a test with output data of its own does so.
	 */
	public void removeOutputData() {
	}

	@Override
	protected void tearDown() throws Exception {
		doTearDown();
	}

	/**
	 * Releases what the test holds once it has run.
	 */
	protected void doTearDown() {
	}

	// A test that runs further tests (as ParallelRequestsTest does) listens to them: it reports each one started.

	public void startTest(Test test) {
		System.out.println("    " + test);
	}

	public void endTest(Test test) {
	}

	public void addError(Test test, Throwable e) {
	}

	public void addFailure(Test test, AssertionFailedError e) {
	}
}
