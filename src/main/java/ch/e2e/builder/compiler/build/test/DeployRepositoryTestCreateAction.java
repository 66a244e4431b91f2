/*
 * Test-creation entry that shows the deploy repository dialog and wraps the created test in a
 * one-element array, or returns null when the dialog is cancelled.
 */
package ch.e2e.builder.compiler.build.test;

import ch.e2e.builder.compiler.build.DeployTest;
import ch.e2e.test.E2ETest;
import ch.e2e.test.TestCreateAction;

import java.awt.Frame;

public class DeployRepositoryTestCreateAction implements TestCreateAction {
   public String getDisplayName() {
      return "Deploy E2E Bridge Repository Test";
   }

   public E2ETest[] create(Frame parentWindow) {
      DeployTest test = DeployRepositoryCreateDialog
            .createTest(parentWindow);
      return test == null ? null : new E2ETest[] { test };
   }
}
