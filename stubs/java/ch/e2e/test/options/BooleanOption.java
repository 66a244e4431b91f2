/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): a yes/no option.
 */
package ch.e2e.test.options;

/**
 * An option that is true or false; a definition may also give it as its true name.
 */
public class BooleanOption extends Option<Boolean> {

	private String trueName;

	public BooleanOption(String trueName, String falseName, String testOption, boolean defaultValue, boolean value, int sortKey) {
		super(trueName, testOption, defaultValue, sortKey);
		this.trueName = trueName;
		setValue(value);
	}

	@Override
	public Boolean createValue(String valueString) {
		return valueString == null ? null : Boolean.valueOf(valueString.trim()) || valueString.trim().equals(trueName);
	}

	public void setTrueName(String trueName) {
		this.trueName = trueName;
	}

	/**
	 * The tool shows the false name; this runner shows none.
	 */
	public void setFalseName(String falseName) {
	}
}
