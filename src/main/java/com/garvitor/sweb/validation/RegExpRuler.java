/*
 * Checks a non-empty value against a regular expression compiled once from the "pattern" property;
 * without that property every value passes.
 */
package com.garvitor.sweb.validation;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * check whenever value fit for a particular pattern xml sample:
 * &lt;ruler name="date">
 *   &lt;property name="pattern" 
 *    value=
 *    "([0-9]{4}-(01|03|05|07|08|10|12)-(0[1-9]|[1-2][0-9]|3[0-1]))|([0-9]{4}-(04|06|09|12)-(0[1-9]|[1-2][0-9]|30))|([0-9]{4}-(02)-(0[1-9]|1[0-9]|2[0-8]))|([0-9]{4}-(02)-(29))"/>
 * &lt;/ruler&gt;
 */
public class RegExpRuler extends AbstractRuler {

  private Pattern pattern; // compiled pattern

  public static final String RULER_NAME = "regexp";

  @Override
  public String getRulerName() {
    return RULER_NAME;
  }

  @Override
  public void prepare() {
    String str = (String) propMap.get("pattern");
    if (str == null) {
      pattern = null;
    }
    else {
      // The expression is compiled once, at setup, so an invalid one throws PatternSyntaxException
      // out of setPropMap.
      pattern = Pattern.compile(str);
    }
  }

  @Override
  public ValidateMsg validateNotEmptyValue(String value, Map inputMap) {
    if (pattern == null) {
      return null; // no pattern, succeed
    }
    Matcher matcher = pattern.matcher(value);
    // matches() requires the whole value to fit, so the pattern "[0-9]+" rejects "12a" even though
    // "12" fits a prefix.
    if (matcher.matches()) {
      return null; // succeed
    }
    else {
      return createFormatErrorResult();
    }
  }
}
