/*
 * Leaf handler that stores its inherited defaultValue into the preference it is given, and copies
 * itself with the same helper and setting.
 */
package se.pelrabex.config.application.xml;

import se.pelrabex.config.Preference;
import se.pelrabex.config.PreferenceValue;
import se.pelrabex.config.Setting;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

class StringValueHandler extends DefaultValueHandler {

  public StringValueHandler(StackContentHandlerHelper stackHelper, Setting setting) {
    super(stackHelper, setting);
  }

  /**
   * The cast requires a PreferenceValue; any other Preference type throws ClassCastException.
   */
  @Override
  public void fillImpl(Preference preference) {
    ((PreferenceValue) preference).set(defaultValue);
  }

  @Override
  public StackContentHandler newInstance() {
    return new StringValueHandler(stackHelper, setting);
  }

}
