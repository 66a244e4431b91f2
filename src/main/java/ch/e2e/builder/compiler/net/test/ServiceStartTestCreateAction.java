/*
 * Action that creates start-service tests through the shared service test dialog and shows a fixed
 * display name.
 */
package ch.e2e.builder.compiler.net.test;

import ch.e2e.test.E2ETest;

import java.awt.Frame;

public class ServiceStartTestCreateAction extends ServiceTestCreateAction {

   /* (non-Javadoc)
    * @see ch.e2e.test.TestCreateAction#create(java.awt.Frame)
    */
   @Override
   public E2ETest[] create(Frame parentWindow) {
      // Passing true opens the dialog in start mode, but the returned array can still hold a stop
      // test as well.
      return ServiceTestCreateDialog.createTest(parentWindow, true);
   }

   /* (non-Javadoc)
    * @see ch.e2e.test.TestCreateAction#getDisplayName()
    */
   @Override
   public String getDisplayName() {
      return "Create Start Service Test";
   }

}
