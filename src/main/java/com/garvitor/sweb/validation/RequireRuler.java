package com.garvitor.sweb.validation;

import java.util.Map;

/**
 * Non-empty checking of field
 */
public class RequireRuler extends AbstractRuler {

  public static final String RULER_NAME = "require";

  @Override
  public String getRulerName() {
    return RULER_NAME;
  }

  @Override
  public void prepare() {
  }

  @Override
  public ValidateMsg validate(Object value, Map inputMap) {
    // uses toString() so that non-String fields can be checked too
    if ( value == null || value.toString().trim().length()==0 ) {
      return createResult("error.require");
    }
    else {
      return null; // have some value, succeed
    }
  }

  @Override
  protected ValidateMsg validateNotEmptyValue(String value, Map inputMap) {
    return null; // this method will never be call
  }
}
