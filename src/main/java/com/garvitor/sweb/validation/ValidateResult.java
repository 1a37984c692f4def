package com.garvitor.sweb.validation;

import java.util.List;

/**
 * place to hold validation results
 */
public class ValidateResult {

  /**
   * MethodValidator builds this only when msgList has at least one entry, copying var and forward
   * from itself.
   */
  private String var; // variable name to hold msgList
  private String forward; // forward when there is any incorrect message(s) in
                          // msgList
  private List<ValidateMsg> msgList; // hold all incorrect messages

  public String getForward() {
    return forward;
  }

  public void setForward(String forward) {
    this.forward = forward;
  }

  public List<ValidateMsg> getMsgList() {
    return msgList;
  }

  public void setMsgList(List<ValidateMsg> msgList) {
    this.msgList = msgList;
  }

  public String getVar() {
    return var;
  }

  public void setVar(String var) {
    this.var = var;
  }
}
