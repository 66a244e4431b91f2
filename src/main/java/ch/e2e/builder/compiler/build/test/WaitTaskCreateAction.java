package ch.e2e.builder.compiler.build.test;

import ch.e2e.builder.compiler.build.WaitTask;
import ch.e2e.test.E2ETest;
import ch.e2e.test.TestCreateAction;

import java.awt.Frame;

/**
 * Implementation of the creating a new wait task.
 * <p>
 * It will execute the dialog {@link WaitTaskCreateDialog}.
 *
 */
public class WaitTaskCreateAction implements TestCreateAction {

	public WaitTaskCreateAction() {
	    super();
    }

	public String getDisplayName() {
		return "Wait for a specific time interval";
	}

	/**
	 * A cancelled dialog yields null, so no test is created.
	 */
	public E2ETest[] create(Frame parentWindow) {
		WaitTask waitTask = WaitTaskCreateDialog.createTest(parentWindow);
		return waitTask == null ? null : new E2ETest[] {waitTask};
	}

}
