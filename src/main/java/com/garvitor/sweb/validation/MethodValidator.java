/*
 * Runs every field validator registered for one action method over the same input map and collects
 * the first failure of each field. If no field fails, it returns null; otherwise the messages go
 * into a result that carries the configured forward and var.
 */
package com.garvitor.sweb.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MethodValidator {

  private String forward;

  private String var;

  List<FieldValidator> valList = new ArrayList<FieldValidator>();

  public String getForward() {
    return forward;
  }

  public void setForward(String forward) {
    this.forward = forward;
  }

  public String getVar() {
    return var;
  }

  public void setVar(String var) {
    this.var = var;
  }

  public void addFieldValidator(FieldValidator val) {
    valList.add(val);
  }

  public FieldValidator getFieldValidator(String fieldName) {
    for (FieldValidator validator : valList) {
      // The first validator registered under the name wins; null if none matches.
      if (validator.getFieldName().equals(fieldName)) {
        return validator;
      }
    }
    return null;
  }

  public ValidateResult validate(Map inputMap) {
    List<ValidateMsg> msgList = new ArrayList<ValidateMsg>();
    for (FieldValidator validator : valList) {
      ValidateMsg result = validator.validate(inputMap);
      if (result != null) {
        msgList.add(result);
      }
    }

    // Success is signalled by null, not by an empty result.
    if (msgList.size() == 0) {
      return null; // no error
    }
    else {
      ValidateResult result = new ValidateResult();
      result.setForward(forward);
      result.setVar(var);
      result.setMsgList(msgList);
      return result;
    }
  }
}
