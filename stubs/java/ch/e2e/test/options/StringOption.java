/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): a text option.
 */
package ch.e2e.test.options;

public class StringOption extends Option<String> {

	public StringOption(String testOption, int sortKey) {
		this(testOption, testOption, sortKey);
	}

	public StringOption(String name, String testOption, int sortKey) {
		this(name, testOption, null, sortKey);
	}

	public StringOption(String name, String testOption, String defaultValue, int sortKey) {
		super(name, testOption, defaultValue, sortKey);
	}

	@Override
	public String createValue(String valueString) {
		return valueString;
	}
}
