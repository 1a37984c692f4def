/*
 * Renders a bean or a map as a one-line string or as an HTML table for debugging. The bean
 * variants turn the object into a map of property names to string values with Commons BeanUtils
 * and drop the "class" entry. They then pass that map to the private renderer, with the bean's
 * class name as the title; the public map variants use "Map" as the title. Null input yields
 * "NULL", and a bean that cannot be described is logged and yields an empty string.
 */
package com.garvitor.sweb.util;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DebugUtil {

  private static Log logger = LogFactory.getLog(DebugUtil.class);
  private static final String NULL_DUMP = "NULL";

  public static String dumpBeanToString(Object bean) {
    if (bean == null) {
      return NULL_DUMP;
    }
    try {
      Map propMap = BeanUtils.describe(bean);
      // BeanUtils.describe includes the class property from getClass(), which would otherwise show
      // up in every dump.
      propMap.remove("class");
      return dumpMapToString(propMap, bean.getClass().getName());
    }
    catch (Exception e) {
      logger.error("dump bean error:", e);
    }
    return "";
  }

  public static String dumpMapToString(Map map) {
    return dumpMapToString(map, "Map");
  }

  private static String dumpMapToString(Map map, String className) {
    if (map == null) {
      return NULL_DUMP;
    }
    StringBuilder sb = new StringBuilder();
    sb.append(className).append("[");
    Iterator iter = map.entrySet().iterator();
    int count = 0;
    while (iter.hasNext()) {
      Map.Entry pairs = (Map.Entry) iter.next();
      // A comma goes before every entry but the first, so entries a=1 and b=2 give "Map[a=1,b=2]",
      // and an empty map gives "Map[]".
      if (count > 0) {
        sb.append(",");
      }
      sb.append(pairs.getKey()).append("=").append(pairs.getValue());
      count++;
    }
    sb.append("]");
    return sb.toString();
  }

  public static String dumpBeanToHTMLTable(Object bean) {
    if (bean == null) {
      return NULL_DUMP;
    }
    try {
      Map propMap = BeanUtils.describe(bean);
      propMap.remove("class");
      return dumpMapToHTMLTable(propMap, bean.getClass().getName());
    }
    catch (Exception e) {
      logger.error("dump bean error:", e);
    }
    return "";
  }

  public static String dumpMapToHTMLTable(Map map) {
    return dumpMapToHTMLTable(map, "Map");
  }

  private static String dumpMapToHTMLTable(Map map, String className) {
    if (map == null) {
      return NULL_DUMP;
    }
    StringBuilder sb = new StringBuilder();
    // The title row spans both columns; each entry then becomes one two-cell row, in the map's
    // iteration order.
    sb.append("<table border=\"1\"><tr><td align=\"center\" colspan=\"2\">").append(className).append("</td></tr>");
    sb.append("<tr><td align=\"center\">Property</td><td align=\"center\">Value</td></tr>");
    Iterator iter = map.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry pairs = (Map.Entry) iter.next();
      sb.append("<tr><td align=\"center\">").append(pairs.getKey()).append("</td><td align=\"center\">").append(
          pairs.getValue()).append("</td></tr>");
    }
    sb.append("</table>");
    return sb.toString();
  }
}
