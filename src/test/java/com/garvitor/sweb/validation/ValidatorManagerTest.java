/*
 * Checks the built-in rulers as the test validator configuration sets them up for userAction's
 * check method. manager loads that configuration from the test classpath and, with map, is reused
 * by other tests; check runs one validation and indexes its messages by field key, and assertMsg
 * compares a message's key, bundle and arguments.
 */
package com.garvitor.sweb.validation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * the rulers as userAction.val configures them for the method check
 */
public class ValidatorManagerTest {

  public static ValidatorManager manager() throws Exception {
    ValidatorManager manager = new ValidatorManager();
    // The resource URL is turned into a File to get a plain path string for setConfDir.
    manager.setConfDir(new File(ValidatorManagerTest.class.getResource("/web/WEB-INF/validator").toURI()).getPath());
    manager.loadConf();
    return manager;
  }

  /**
   * Takes alternating keys and values, so kv.length must be even.
   */
  public static Map<String, String> map(String... kv) {
    Map<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < kv.length; i += 2) {
      map.put(kv[i], kv[i + 1]);
    }
    return map;
  }

  private Map<String, ValidateMsg> check(ValidatorManager manager, String... kv) {
    Map<String, ValidateMsg> msgs = new HashMap<String, ValidateMsg>();
    for (ValidateMsg msg : manager.validate("userAction", "check", map(kv)).getMsgList()) {
      msgs.put(msg.getFieldKey(), msg);
    }
    return msgs;
  }

  private void assertMsg(ValidateMsg msg, String key, Object... args) {
    assertEquals(key, msg.getMsgKey());
    assertEquals("com.garvitor.sweb.validation.ValidationMsg", msg.getMsgBundle());
    // No expected arguments means the message must carry null, not an empty array.
    assertArrayEquals(args.length == 0 ? null : args, msg.getMsgArgs());
  }

  @Test
  public void rulersReportFormatAndRangeErrors() throws Exception {
    ValidatorManager manager = manager();
    // Every field but password breaks its rule: too short, outside length 2 to 3, not an int,
    // wrong date format, failing the regexp, and password2 unlike password, giving six messages.
    Map<String, ValidateMsg> msgs = check(manager, "short", "a", "range", "abcd", "num", "x", "day", "2020/01/01",
        "code", "abc", "password", "secret", "password2", "other");
    assertEquals(6, msgs.size());
    assertMsg(msgs.get("check_short"), "error.length.min", "2");
    assertMsg(msgs.get("check_range"), "error.length.minmax", "2", "3");
    assertMsg(msgs.get("check_num"), "error.int.format");
    assertMsg(msgs.get("check_day"), "error.date.format", "yyyy-MM-dd");
    assertMsg(msgs.get("check_code"), "error.regexp.format");
    assertMsg(msgs.get("check_password2"), "error.confirm.format", "$messages:label.password");

    // empty fields pass every ruler but require
    msgs = check(manager, "num", "11", "day", "2019-12-31");
    // 11 is above the int maximum of 10 and 2019-12-31 is before the minimum date 2020-01-01.
    assertEquals(2, msgs.size());
    assertMsg(msgs.get("check_num"), "error.int.max", "10");
    assertMsg(msgs.get("check_day"), "error.date.min", "2020-01-01");
    // a day the month doesn't have is a format error, not the next month
    msgs = check(manager, "day", "2020-02-30");
    assertMsg(msgs.get("check_day"), "error.date.format", "yyyy-MM-dd");

    // Input meeting every rule yields null instead of an empty result, and so does list with no
    // input.
    assertNull(manager.validate("userAction", "check", map("short", "ab", "range", "abc", "num", "10", "day",
        "2020-01-01", "code", "ABC", "password", "s", "password2", "s")));
    assertNull(manager.validate("userAction", "list", map()));
  }
}
