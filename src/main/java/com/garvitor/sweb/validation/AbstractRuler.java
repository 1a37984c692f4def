package com.garvitor.sweb.validation;

import java.util.Map;

/**
 * Base ruler. It parses the shared "msg" property and lets null or empty input pass before the
 * subclass check runs.
 */
public abstract class AbstractRuler implements ValidationRuler {

  protected String msg; // literal message
  protected String msgKey;
  protected String msgBundle;

  protected Map propMap;

  private static final String DEFAULT_MSG_BUNDLE = "com.garvitor.sweb.validation.ValidationMsg";

  /**
   * prepare expensive costs initlization, such as regular expression compiling,
   * compute min/max value ...
   */
  public abstract void prepare();

  public AbstractRuler() {
  }

  public Map getPropMap() {
    return propMap;
  }

  @Override
  public void setPropMap(Map<String, String> propMap, String defaultMsgBundle) {
    this.propMap = propMap;
    String msgValue = propMap.get("msg");
    setMsgKey(msgValue, defaultMsgBundle);
    prepare();
  }

  /**
   * Forms of msg: empty falls back to the default bundle with no key. "$key" uses
   * defaultMsgBundle. "$bundle:key" splits at the first colon, so "$app.Msg:err.x" gives bundle
   * "app.Msg" and key "err.x". Any other text is a literal message.
   */
  private void setMsgKey(String msgValue, String defaultMsgBundle) {
    if (msgValue == null || msgValue.length() == 0) {
      msgBundle = DEFAULT_MSG_BUNDLE;
      msgKey = null;
      msg = null;
    }
    else {
      if (msgValue.charAt(0) == '$') {
        msg = null; // indicate will using key
        int pos = msgValue.indexOf(':');
        if (pos < 0) {
          msgBundle = defaultMsgBundle;
          msgKey = msgValue.substring(1);
        }
        else {
          msgBundle = msgValue.substring(1, pos);
          msgKey = msgValue.substring(pos + 1);
        }
        msgValue = null;
      }
      else {
        msgBundle = null;
        msgKey = null;
        msg = msgValue;
      }
    }
  }

  /**
   * create error result. using cache of key/msg and bundle of this ruler
   * 
   * @param errorMsgKey
   *          msg key used when no key/msg defined, usually in the form
   *          error.rulerName.xxx
   */
  protected ValidateMsg createResult(String errorMsgKey) {
    ValidateMsg result = new ValidateMsg();
    result.setMsg(msg);
    result.setMsgBundle(msgBundle);
    // The conventional error key is used only when no msg property was given at all.
    if (msg == null && msgKey == null) {
      result.setMsgKey(errorMsgKey);
    }
    else {
      result.setMsgKey(msgKey);
    }
    return result;
  }

  /**
   * create format error result. using a convention to construct key
   */
  protected ValidateMsg createFormatErrorResult() {
    ValidateMsg result = createResult("error." + getRulerName() + ".format");
    Object[] args = getFormatErrorArgs();
    if (args != null) {
      result.setMsgArgs(args);
    }
    return result;
  }

  /**
   * return arguments of format error
   */
  protected Object[] getFormatErrorArgs() {
    return null;
  }

  /**
   * decode also accepts hex ("0x1F") and octal, so "010" is 8. Unparsable text yields null, the
   * same as an absent property.
   */
  protected Integer getIntProp(String name) {
    String s = (String) propMap.get(name);
    if (s == null) {
      return null;
    }
    try {
      return Integer.decode(s);
    }
    catch (NumberFormatException e) {
      // just returns null
      return null;
    }
  }

  /**
   * check input value
   */
  @Override
  public ValidateMsg validate(Object value, Map inputMap) {
    // value must be a String or null. Null and "" both pass, so only non-empty strings reach the
    // subclass.
    String strValue;
    if (value == null) {
      strValue = "";
    }
    else {
      strValue = (String) value;
    }
    if (strValue.length() == 0) { // do nothing when length of string is zero
      return null;
    }
    else {
      return validateNotEmptyValue(strValue, inputMap);
    }
  }

  /**
   * check value, when value not null and not empty string
   * 
   * @param value
   *          not empty string
   */
  protected abstract ValidateMsg validateNotEmptyValue(String value, Map inputMap);
}
