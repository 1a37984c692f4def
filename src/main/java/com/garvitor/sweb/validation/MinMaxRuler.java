package com.garvitor.sweb.validation;

import java.util.Map;

/**
 * base ruler for number, length checking
 */
public abstract class MinMaxRuler extends AbstractRuler {

  protected Object min = null;
  protected Object max = null;

  @Override
  public void prepare() {
    min = getIntProp("min");
    max = getIntProp("max");
  }

  @Override
  public ValidateMsg validateNotEmptyValue(String value, Map inputMap) {
    // A failed conversion is a format error. It is checked before the range, so compare never sees
    // null.
    Object curValue = getValueToBeChecked(value);
    if (curValue == null) {
      return createFormatErrorResult();
    }
    // Bounds are inclusive: min 3 and max 5 accept 3 through 5 and reject 6.
    if ((min != null && compare(curValue, min) < 0)
        || (max != null && compare(curValue, max) > 0)) {
      ValidateMsg result = createResult(getErrorKey(getRulerName()));
      result.setMsgArgs(getMsgArgs());
      return result;
    }
    else {
      return null; // succeed
    }
  }

  /**
   * translate string to type used for compare
   * 
   * @return null is not translated
   */
  protected abstract Object getValueToBeChecked(String value);

  /**
   * compare value with baseline value
   * 
   * @return minus when value is less than baseline, zero for equal, positive
   *         for larger
   */
  protected int compare(Object curValue, Object baseline) {
    int cur = (Integer) curValue;
    int value = (Integer) baseline;
    if (cur < value) {
      return -1;
    }
    else if (cur > value) {
      return 1;
    }
    else {
      return 0;
    }
  }

  /**
   * The key reflects which bounds are set, e.g. "error.int.minmax" when both are. With neither
   * set, the range check never fails, so this is not reached.
   */
  protected String getErrorKey(String rulerName) {
    if (min == null && max != null) {
      return "error." + rulerName + ".max";
    }
    else if (min != null && max == null) {
      return "error." + rulerName + ".min";
    }
    else {
      return "error." + rulerName + ".minmax";
    }
  }

  /**
   * The argument count matches the key: one for .min or .max, and min then max for .minmax.
   */
  protected Object[] getMsgArgs() {
    if (min == null && max != null) {
      Object[] result = { argToString(max) };
      return result;
    }
    else if (min != null && max == null) {
      Object[] result = { argToString(min) };
      return result;
    }
    else {
      Object[] result = { argToString(min), argToString(max) };
      return result;
    }
  }

  /**
   * translate argument to string with proper format, such as localized date
   * display
   */
  protected String argToString(Object arg) {
    return arg.toString();
  }

}
