package com.garvitor.sweb.validation;

import java.util.Map;

/**
 * simple checking of email address, including following steps:
 * <ol>
 * <li>contains @, not at first position</li>
 * <ol>
 * <li>domain must contain "." not at first position</li>
 * <li>domain must not end with the first "."</li>
 * <li>domain length must larger than 2</li>
 * </ol>
 * </ol>
 * xml sample:
 * &lt;ruler name="email">
 * &lt;property name="msg"
 * value="信箱地址格式有误"/>
 * &lt;/ruler&gt;
 */

public class EMailRuler extends AbstractRuler {

  public static final String RULER_NAME = "email";

  @Override
  public String getRulerName() {
    return RULER_NAME;
  }

  @Override
  public void prepare() {
  }

  @Override
  public ValidateMsg validateNotEmptyValue(String value, Map inputMap) {
    // first, check @
    int pos = value.indexOf('@');
    // indexOf gives -1 when '@' is absent and 0 when it comes first; both are rejected.
    if (pos <= 0) { // must contain @ and not at first position
      return createFormatErrorResult();
    }
    else {
      String domain = value.substring(pos + 1);
      if (domain == null || domain.length() < 3) {
        return createFormatErrorResult();
      }
      pos = domain.indexOf('.');
      // The domain's first dot may be neither first nor last, so "a@.bc" and "a@bc." fail. Later
      // dots are not checked.
      if (pos > 0 && pos != domain.length() - 1) {
        return null; // succeed
      }
      else {
        return createFormatErrorResult();
      }
    }
  }
}
