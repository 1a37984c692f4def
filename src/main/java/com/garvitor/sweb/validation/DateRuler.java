/*
 * Checks that a value parses as a date in a configured pattern and, when "min" or "max" dates are
 * set, lies between them.
 */
package com.garvitor.sweb.validation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateRuler extends MinMaxRuler {

  private String format;

  public static final String RULER_NAME = "date";

  @Override
  public String getRulerName() {
    return RULER_NAME;
  }

  @Override
  public void prepare() {
    format = (String) propMap.get("format");
    if (format == null) {
      // The default pattern is set before the bounds are read, because getDateProp parses them
      // with it.
      format = "yyyy-MM-dd";
    }
    min = getDateProp("min");
    max = getDateProp("max");
  }

  private Date getDateProp(String name) {
    String s = (String) propMap.get(name);
    if (s == null) {
      return null;
    }
    else {
      DateFormat dateFormater = new SimpleDateFormat(format);
      try {
        return dateFormater.parse(s);
      }
      catch (ParseException e) {
        // An unparseable bound becomes null, so that side is not checked.
        return null;
      }
    }
  }

  @Override
  protected Object getValueToBeChecked(String value) {
    DateFormat dateFormater = new SimpleDateFormat(format);
    // Strict parsing rejects fields such as month 13 instead of rolling them over, so such input
    // gives a format error.
    dateFormater.setLenient(false);
    try {
      return dateFormater.parse(value);
    }
    catch (ParseException e) {
      return null;
    }
  }

  @Override
  protected int compare(Object curValue, Object baseline) {
    return ((Date) curValue).compareTo((Date) baseline);
  }

  @Override
  protected Object[] getFormatErrorArgs() {
    return new Object[] { format };
  }

  @Override
  protected String argToString(Object arg) {
    DateFormat dateFormater = new SimpleDateFormat(format);
    // Bounds in error messages are shown in the same pattern as the input.
    return dateFormater.format(arg);
  }

}
