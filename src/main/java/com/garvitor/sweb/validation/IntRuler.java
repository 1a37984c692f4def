/*
 * Checks that a value is a decimal int within the optional "min"/"max" bounds read by MinMaxRuler.
 */
package com.garvitor.sweb.validation;

public class IntRuler extends MinMaxRuler {

  public static final String RULER_NAME = "int";

  @Override
  public String getRulerName() {
    return RULER_NAME;
  }

  @Override
  protected Object getValueToBeChecked(String value) {
    try {
      return Integer.valueOf(value);
    }
    catch (NumberFormatException e) {
      return null;
    }
  }
}
