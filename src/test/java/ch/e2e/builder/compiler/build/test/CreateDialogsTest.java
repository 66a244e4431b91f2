/*
 * Drives the "new test" dialogs of several create actions the way a user would, then checks the
 * tests the actions return. A second thread finds the showing ModalDialog and fills it in on the
 * event thread, then clicks OK, or Cancel when OK is disabled. Meanwhile the test thread stays
 * inside action.create until the dialog closes. Private fields of the dialogs are read by
 * reflection.
 */
package ch.e2e.builder.compiler.build.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.e2e.builder.base.project.E2EBuilderProject;
import ch.e2e.builder.compiler.net.test.ServiceStartTestCreateAction;
import ch.e2e.builder.compiler.net.test.ServiceStopTestCreateAction;
import ch.e2e.swing.IntegerSpinner;
import ch.e2e.swing.ModalDialog;
import ch.e2e.test.E2ETest;
import ch.e2e.test.Runs;
import ch.e2e.test.TestCreateAction;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Opens each "new test" dialog through its action, fills it in and presses OK, as a user does. Needs a display.
 */
public class CreateDialogsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void needsDisplay() {
		// On a headless JVM the assumption fails, so JUnit skips every test of the class instead
		// of failing it, because Swing windows cannot be shown there.
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
	}

	/**
	 * Runs the action; once its dialog shows, fills it in on the event thread, then presses OK (Cancel if OK is
	 * disabled).
	 */
	private static E2ETest[] create(TestCreateAction action, Consumer<ModalDialog> fill) throws Throwable {
		// A failed assertion in the fill runs on the event thread, not the test thread. It is kept
		// here so the test thread can rethrow it after join.
		AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		// action.create is called on the test thread and is expected to return only once its modal
		// dialog closes, so the dialog has to be operated from a second thread.
		Thread user = new Thread(() -> {
			try {
				ModalDialog dialog = null;
				// Polls every 50 ms with no time limit, so the loop ends only once a showing
				// ModalDialog exists.
				while (dialog == null) {
					Thread.sleep(50);
					for (Window window : Window.getWindows()) {
						// isShowing skips dialogs closed by earlier calls. If several are showing,
						// the last one in getWindows order is taken.
						if (window instanceof ModalDialog && window.isShowing()) {
							dialog = (ModalDialog) window;
						}
					}
				}
				ModalDialog shown = dialog;
				// invokeAndWait runs the fill and the click on the event thread, where Swing
				// components must be touched, and returns only after the click.
				SwingUtilities.invokeAndWait(() -> {
					try {
						fill.accept(shown);
					} catch (Throwable e) {
						// The failure is recorded without stopping the click, so the dialog still
						// closes and action.create returns.
						failure.set(e);
					}
					AbstractButton ok = button(shown, "OK");
					(ok.isEnabled() ? ok : button(shown, "Cancel")).doClick();
				});
			} catch (Exception e) {
				// This also catches a missing OK or Cancel button: the resulting
				// NullPointerException reaches here wrapped in an InvocationTargetException.
				failure.set(e);
			}
		});
		user.start();
		E2ETest[] tests = action.create(null);
		// join comes before failure is read, so nothing the user thread sets is missed.
		user.join();
		if (failure.get() != null) {
			throw failure.get();
		}
		return tests;
	}

	/**
	 * Searches depth first through nested containers and returns the first button whose text
	 * equals the given text exactly, or null if there is none.
	 */
	private static AbstractButton button(Container container, String text) {
		for (Component component : container.getComponents()) {
			if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
				return (AbstractButton) component;
			}
			if (component instanceof Container && button((Container) component, text) != null) {
				return button((Container) component, text);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object dialog, String name) {
		try {
			// getDeclaredField looks only at the dialog's own runtime class. A field declared in a
			// superclass gives NoSuchFieldException, which becomes an AssertionError.
			Field field = dialog.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(dialog);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void buildRepositoryDialogListsTheDeploymentsOfTheDocumentTyped() throws Throwable {
		// Writes project/uml/model.xml with the components OrderService and BrokenService.
		Runs.project(folder.getRoot());
		File document = new File(folder.getRoot(), "project/uml/model.xml");

		E2ETest[] tests = create(new BuildRepositoryTestCreateAction(), dialog -> {
			JTextField documentField = field(dialog, "documentField");
			// A file that does not exist is expected to leave OK disabled.
			documentField.setText(new File(folder.getRoot(), "none.xml").getPath());
			assertFalse(button(dialog, "OK").isEnabled());
			documentField.setText(document.getPath());
			assertTrue(button(dialog, "OK").isEnabled());
		});

		assertEquals(document, tests[0].getOptionValue("compile.test.uml.document"));
		// OrderService is the first component of the document.
		assertEquals("OrderService", tests[0].getOptionValue("compile.test.deployment"));
		assertEquals(new File(folder.getRoot(), "project"), tests[0].getOptionValue("compile.test.project.folder"));
	}

	@Test
	public void deployDialogEnablesOkOnceARepositoryIsTyped() throws Throwable {
		E2ETest[] tests = create(new DeployRepositoryTestCreateAction(), dialog -> {
			// OK is expected to start disabled. All five fields are set before OK is clicked.
			assertFalse(button(dialog, "OK").isEnabled());
			((JTextField) field(dialog, "repositoryField")).setText(new File(folder.getRoot(), "Orders.rep").getPath());
			((JTextField) field(dialog, "hostField")).setText("127.0.0.1");
			((IntegerSpinner) field(dialog, "portField")).setContent(18080);
			((JTextField) field(dialog, "userField")).setText("admin");
			((JTextField) field(dialog, "passwordField")).setText("secret");
		});

		assertEquals("DeployRepository", tests[0].getType().getName());
		assertEquals(new File(folder.getRoot(), "Orders.rep"), tests[0].getOptionValue("repository.deploy.file"));
		// Joins the four options into one string, so a single assertion compares them all.
		assertEquals("127.0.0.1:18080 admin/secret", tests[0].getOptionValue("repository.deploy.url.host") + ":" + tests[0].getOptionValue("repository.deploy.url.port")
				+ " " + tests[0].getOptionValue("repository.deploy.auth.user") + "/" + tests[0].getOptionValue("repository.deploy.auth.password"));
	}

	@Test
	public void waitDialogGivesAWaitTaskOfTheSecondsTyped() throws Throwable {
		E2ETest[] tests = create(new WaitTaskCreateAction(), dialog -> ((IntegerSpinner) field(dialog, "secondsField")).setContent(2));

		// assertEquals(Object, Object) boxes 2 to an Integer, so the option has to hold an
		// Integer, not a Long or a String.
		assertEquals(2, tests[0].getOptionValue("wait.task.interval"));
	}

	@Test
	public void serviceDialogsListTheDeploymentsAndShowTheTimeoutForStopOnly() throws Throwable {
		String project = Runs.project(folder.getRoot());
		Runs.run(folder.getRoot(), project, Runs.build("OrderService", ""));
		// Runs.run resets the project folder to null, so the folder is set only after the build
		// run.
		E2EBuilderProject.setProjectFolderName(new File(folder.getRoot(), "project").getPath());

		E2ETest[] stop = create(new ServiceStopTestCreateAction(), dialog -> {
			JComboBox<?> services = field(dialog, "serviceComboBox");
			// Two items are expected, one for each component of model.xml.
			assertEquals(2, services.getItemCount());
			assertTrue(((Component) field(dialog, "timeoutSpinner")).isShowing());
			services.setSelectedItem("OrderService");
			((IntegerSpinner) field(dialog, "timeoutSpinner")).setContent(5);
		});
		E2ETest[] start = create(new ServiceStartTestCreateAction(), dialog -> {
			assertFalse(((Component) field(dialog, "timeoutSpinner")).isShowing());
			((JComboBox<?>) field(dialog, "serviceComboBox")).setSelectedItem("BrokenService");
			((AbstractButton) field(dialog, "createAlsoCheckBox")).setSelected(false);
		});
		// The fill does nothing, so the dialog stays as it opened; create is expected to return
		// null.
		E2ETest[] cancelled = create(new ServiceStartTestCreateAction(), dialog -> { });

		// With createAlsoCheckBox at its default, the stop dialog is expected to give a start test
		// before the stop test. The start dialog clears that box and gives one test.
		assertEquals("startservice stopservice", stop[0].getType().getName() + " " + stop[1].getType().getName());
		assertEquals("OrderService", stop[1].getOptionValue("service.test.service"));
		assertEquals(5, stop[1].getOptionValue("service.test.stop.timeout"));
		assertEquals(1, start.length);
		assertEquals("startservice BrokenService", start[0].getType().getName() + " " + start[0].getOptionValue("service.test.service"));
		assertNull(cancelled);
	}
}
