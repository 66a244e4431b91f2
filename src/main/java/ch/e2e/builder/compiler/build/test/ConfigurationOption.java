/*
 * String option type for build test configuration whose constructors pass name, option key,
 * default value and sort key straight to StringOption.
 */
package ch.e2e.builder.compiler.build.test;

import ch.e2e.test.options.StringOption;

public class ConfigurationOption extends StringOption
{
   protected ConfigurationOption(String testOption, int sortKey) {
      super(testOption, sortKey);
   }
   
   protected ConfigurationOption(String name, String testOption, int sortKey) {
      super(name, testOption, sortKey);
   }

   protected ConfigurationOption(String name, String testOption, String defaultValue, int sortKey) {
      super(name, testOption, defaultValue, sortKey);
   }
   
   @Override
   public String createValue(String valueString) {
      return null;
   }
}
