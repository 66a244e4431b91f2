/*
 * Pauses the run for a whole number of seconds taken from a required option, and offers no compare
 * type for a result.
 */
package ch.e2e.builder.compiler.build;

import ch.e2e.test.E2ETask;
import ch.e2e.test.options.IntegerOption;

/**
 * Waits for a time interval, e.g. until a started service is ready.
 */
public class WaitTask extends E2ETask
{
	public static final String KEY_OPTION_INTERVAL = "wait.task.interval";

	@Override
	public void doTest() throws Exception
	{
		Integer seconds = (Integer) getOptionValue(KEY_OPTION_INTERVAL);
		// Multiplying by 1000L keeps the millisecond count in long arithmetic, so large intervals
		// do not overflow int; 3 seconds gives 3000 ms.
		Thread.sleep(seconds * 1000L);
	}

	@Override
	protected void createOptions()
	{
		IntegerOption interval = new IntegerOption("Interval (seconds)", KEY_OPTION_INTERVAL, 1, 0);
		interval.setMinValue(0);
		interval.setRequired(true);
		addOption(KEY_OPTION_INTERVAL, interval);

		String defaultName = "Wait ${" + KEY_OPTION_INTERVAL + "} s";
		getNameOption().addDependency(KEY_OPTION_INTERVAL);
		getNameOption().setDependencyString(defaultName);
		getNameOption().setDefaultValue(defaultName);
	}

	public String getRecommendedCompareType()
	{
		return null;
	}
}
