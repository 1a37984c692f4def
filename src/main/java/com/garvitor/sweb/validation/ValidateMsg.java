/*
 * Carries one field's validation failure: the field key (set by FieldValidator as method name,
 * underscore, field name), how to show the field's label, and the message with its format
 * arguments. The label and the message each come either as a literal or as a key plus bundle,
 * following how the field or ruler was configured.
 */
package com.garvitor.sweb.validation;

public class ValidateMsg {

  private String fieldKey;
  private String label; // field label
  private String labelBundle; // field label bundle when use i18n
  private String labelKey; // field label i18n key
  private String msg; // error message without i18n
  private Object[] msgArgs; // args for msg, both for i18n and non-i18n used
  private String msgKey; // msg key when use i18n
  private String msgBundle; // msg bundle when use i18n

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getLabelKey() {
    return labelKey;
  }

  public void setLabelKey(String labelKey) {
    this.labelKey = labelKey;
  }

  public String getMsg() {
    return msg;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }

  public Object[] getMsgArgs() {
    return msgArgs;
  }

  public void setMsgArgs(Object[] msgArgs) {
    this.msgArgs = msgArgs;
  }

  public String getMsgKey() {
    return msgKey;
  }

  public void setMsgKey(String msgKey) {
    this.msgKey = msgKey;
  }

  public String getLabelBundle() {
    return labelBundle;
  }

  public void setLabelBundle(String labelBundle) {
    this.labelBundle = labelBundle;
  }

  public String getMsgBundle() {
    return msgBundle;
  }

  public void setMsgBundle(String msgBundle) {
    this.msgBundle = msgBundle;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("label=").append(label);
    sb.append(" labelBundle=").append(labelBundle);
    sb.append(" labelKey=").append(labelKey);
    sb.append(" msg=").append(msg);
    sb.append(" msgBundle=").append(msgBundle);
    sb.append(" msgKey=").append(msgKey);
    // Arguments are printed only when set, each followed by a comma, so {1, 5} prints "
    // args=[1,5,]".
    if (msgArgs != null) {
      sb.append(" args=[");
      for (int i = 0; i < msgArgs.length; i++) {
        sb.append(msgArgs[i]).append(",");
      }
      sb.append("]");
    }
    return sb.toString();
  }

  public String getFieldKey() {
    return fieldKey;
  }

  public void setFieldKey(String fieldKey) {
    this.fieldKey = fieldKey;
  }

}
