/*
 * Validation ruler named even that accepts only a string of digits ending in an even digit.
 */
package com.garvitor.sweb.mvc.sample;

import com.garvitor.sweb.validation.AbstractRuler;
import com.garvitor.sweb.validation.ValidateMsg;

import java.util.Map;

/**
 * custom ruler, configured as ruler.class.even in validator.conf
 */
public class EvenRuler extends AbstractRuler {

  @Override
  public String getRulerName() {
    return "even";
  }

  @Override
  public void prepare() {
  }

  @Override
  protected ValidateMsg validateNotEmptyValue(String value, Map inputMap) {
    // The pattern must match the whole value, so 4 and 20 pass while 3 or 2a give a format error.
    return value.matches("\\d*[02468]") ? null : createFormatErrorResult();
  }
}
