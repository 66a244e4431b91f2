/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): a yes/no option.
 */
package ch.e2e.test.options;

/**
 * An option that is true or false; the tool shows the true name or the false name for it.
 */
public class BooleanOption extends Option<Boolean> {

	private String trueName;
	private String falseName;

	public BooleanOption(String trueName, String falseName, String testOption, boolean defaultValue, boolean value, int sortKey) {
		super(trueName, testOption, defaultValue, sortKey);
		this.trueName = trueName;
		this.falseName = falseName;
		setValue(value);
	}

	@Override
	public Boolean createValue(String valueString) {
		return valueString == null ? null : Boolean.valueOf(valueString.trim()) || valueString.trim().equals(trueName);
	}

	public void setTrueName(String trueName) {
		this.trueName = trueName;
	}

	public void setFalseName(String falseName) {
		this.falseName = falseName;
	}

	@Override
	public String toString() {
		Boolean value = getValue() != null ? getValue() : getDefaultValue();
		return Boolean.TRUE.equals(value) ? trueName : falseName;
	}
}
