/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): a whole number option.
 */
package ch.e2e.test.options;

public class IntegerOption extends Option<Integer> {

	private int minValue = Integer.MIN_VALUE;
	private int maxValue = Integer.MAX_VALUE;

	public IntegerOption(String name, String testOption, int sortKey) {
		this(name, testOption, null, sortKey);
	}

	public IntegerOption(String name, String testOption, Integer defaultValue, int sortKey) {
		super(name, testOption, defaultValue, sortKey);
	}

	/**
	 * @throws IllegalArgumentException if the text is no whole number between the minimum and the maximum.
	 */
	@Override
	public Integer createValue(String valueString) {
		if (valueString == null || valueString.trim().isEmpty()) {
			return null;
		}
		int value = Integer.parseInt(valueString.trim());
		if (value < minValue || value > maxValue) {
			throw new IllegalArgumentException(getName() + ": " + value + " is not between " + minValue + " and " + maxValue);
		}
		return value;
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}
}
