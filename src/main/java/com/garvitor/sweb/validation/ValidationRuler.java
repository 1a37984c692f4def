package com.garvitor.sweb.validation;

import java.util.Map;

/**
 * setPropMap must be called before validate. validate returns null on success, and otherwise a
 * message describing the failure.
 */
public interface ValidationRuler {

  /**
   * return the name of this ruler
   */
  public String getRulerName();

  /**
   * set properties of ruler, usually using prop["msg"] = value format in which
   * value finally makes a message key and bundle when using i18n
   * 
   * @param propMap
   *          property map
   * @param defaultMsgBundle
   *          default msg bundle, when msg value use $key format
   */
  public void setPropMap(Map<String, String> propMap, String defaultMsgBundle);

  /**
   * 
   * @param value
   *          value to be checked
   * @param inputMap
   *          all input field name/value mapping
   * @return null is succeed
   */
  public ValidateMsg validate(Object value, Map inputMap);

}
