/*
 * Abstract base for the service test actions, whose default create returns an empty array, so each
 * concrete action overrides it to open the dialog.
 */
package ch.e2e.builder.compiler.net.test;

import ch.e2e.test.E2ETest;
import ch.e2e.test.TestCreateAction;

import java.awt.Frame;

public abstract class ServiceTestCreateAction implements TestCreateAction {

   /* (non-Javadoc)
    * @see ch.e2e.test.TestCreateAction#create(java.awt.Frame)
    */
   @Override
   public E2ETest[] create(Frame parentWindow) {
      return new E2ETest[0];
   }

}
