package com.garvitor.sweb.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the ordered rulers for one field of one action method, and stamps field and label details
 * onto the first failure.
 */
public class FieldValidator {

  private String methodName; // used for generate msgKey
  private String fieldName; // name of field, such as userName
  private String label; // description of field name, such as 用户名
  private String labelKey; // description of field name key
  private String labelBundle; // description of field name bundle
  private List<ValidationRuler> rulerList;

  private static final Log logger = LogFactory.getLog(FieldValidator.class);

  /**
   * @param methodName
   *          action method name
   * @param fieldName
   *          field name
   */
  public FieldValidator(String methodName, String fieldName) {
    this.methodName = methodName;
    this.fieldName = fieldName;
    labelBundle = null;
    labelKey = null;
    label = null;
    rulerList = new ArrayList<ValidationRuler>();
  }

  /**
   * @param value
   *          label of this field
   * @param defaultBundle
   *          label bundle of this field, if value use $key format
   */
  public void setLabel(String value, String defaultBundle) {
    if (value == null || value.length() == 0) {
      return;
    }
    if (value.charAt(0) == '$') {
      label = null; // indicate will using key
      int pos = value.indexOf(':');
      if (pos < 0) {
        labelBundle = defaultBundle;
        labelKey = value.substring(1);
      }
      else {
        labelBundle = value.substring(1, pos);
        labelKey = value.substring(pos + 1);
      }
    }
    else {
      label = value;
      labelBundle = null;
      labelKey = null;
    }
  }

  public void addRuler(ValidationRuler ruler) {
    rulerList.add(ruler);
  }

  /**
   * check value
   * 
   * @return null when all rulers pass, otherwise the message of the first
   *         failing ruler
   */
  public ValidateMsg validate(Map inputMap) {
    Object value = inputMap.get(fieldName);
    // Rulers run in the order added, and checking stops at the first failure, so each field yields
    // at most one message. Every ruler gets the same raw value, which is null when the field is
    // absent.
    for (ValidationRuler ruler : rulerList) {
      ValidateMsg result = ruler.validate(value, inputMap);
      if (result != null) {
        // For example, method "save" and field "userName" give the fieldKey "save_userName".
        result.setFieldKey(methodName + "_" + fieldName);
        result.setLabel(label);
        result.setLabelBundle(labelBundle);
        result.setLabelKey(labelKey);
        return result;
      }
    }
    return null;
  }

  public String getFieldName() {
    return fieldName;
  }

  public void setFieldName(String field) {
    this.fieldName = field;
  }
}
