package com.garvitor.sweb.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropUtil {

  private static Log logger = LogFactory.getLog(PropUtil.class);

  /**
   * load a properties file, return an empty Properties when it can't be read
   */
  public static Properties loadProperties(String filename) {
    Properties prop = new Properties();
    try (InputStream in = new FileInputStream(filename)) {
      prop.load(in);
    }
    catch (IOException e) {
      logger.error("load properties error:" + filename, e);
    }
    return prop;
  }

  /**
   * load a properties file written in UTF-8, so Chinese text needs no escapes,
   * return null when it can't be read
   */
  public static Properties loadChineseProperties(String filename) {
    try (Reader reader = new InputStreamReader(new FileInputStream(filename), "UTF-8")) {
      Properties prop = new Properties();
      prop.load(reader);
      return prop;
    }
    catch (IOException e) {
      logger.error("load properties error:" + filename, e);
      return null;
    }
  }
}
