/*
 * Checks string length against integer bounds; for example, "abcd" with max 3 fails with key
 * error.length.max.
 */
package com.garvitor.sweb.validation;

public class LengthRuler extends MinMaxRuler {

  public static final String RULER_NAME = "length";

  @Override
  public String getRulerName() {
    return RULER_NAME;
  }

  @Override
  protected Object getValueToBeChecked(String value) {
    return value.length();
  }

}
