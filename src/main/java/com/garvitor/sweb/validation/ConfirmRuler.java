package com.garvitor.sweb.validation;

import java.util.Map;

/**
 * ruler to check input fields like "password" "confirm_password"
 * in which one of the field must equals a reference field 
 * but should not display the reference value when validation failed
 * xml sample:
 * &lt;ruler name="confirm">
 *   &lt;property name="with" value="password"/>
 *   &lt;property name="withLabel" value="Password"/>
 * &lt;/ruler>
 */
public class ConfirmRuler extends AbstractRuler {
  
  private String withFieldName;
  private String withLabel;

  public static final String RULER_NAME = "confirm";

  @Override
  public String getRulerName() {
    return RULER_NAME;
  }

  @Override
  public void prepare() {
     withFieldName = (String)propMap.get("with");
     withLabel = (String)propMap.get("withLabel");
  }

  @Override
  public ValidateMsg validateNotEmptyValue(String value, Map inputMap) {
    String withValue = (String)inputMap.get(withFieldName);
    if ( value.equals(withValue) ) {
      return null;
    } 
    else {
      return createFormatErrorResult();
    }
  }

  @Override
  protected Object[] getFormatErrorArgs() {
    return new Object[]{withLabel};
  }
  
 
}
