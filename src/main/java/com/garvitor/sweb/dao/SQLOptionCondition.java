/*
 * Holds one optional condition fragment whose values are written as #name#, and rewrites it into
 * JDBC placeholder text at run time. The constructor collects the names in order. composeSQLText
 * looks each name up in a Map or as a bean property. A value that is present is replaced by ? and
 * appended to the caller's list, while the clause of an absent value is removed. position and
 * paramIndex only record where the condition sits among the statement's conditions and parameters,
 * for callers to use.
 */
package com.garvitor.sweb.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

public class SQLOptionCondition {
	private List<String> nameList;
	private int position;
	private int paramIndex;
	private String rawText;

	/**
	 * @param paramIndex 条件之前的SQL参数个数，条件中的值作为参数插在这个位置
	 */
	public SQLOptionCondition(String paramText, int position, int paramIndex) {
		rawText = paramText;
		this.position = position;
		this.paramIndex = paramIndex;
		nameList = new ArrayList<String>();

		// Pairs '#' characters from left to right, so "a=#x# and b=#y#" gives [x, y]; an unpaired
		// last '#' is ignored.
		int pos = paramText.indexOf('#');
		while (pos >= 0) {
			int pos2 = paramText.indexOf('#', pos + 1);
			if (pos2 < 0) {
				break;
			}
			String name = paramText.substring(pos + 1, pos2);
			nameList.add(name);
			pos = paramText.indexOf('#', pos2 + 1);
		}
	}

	public int getPosition() {
		return position;
	}

	public int getParamIndex() {
		return paramIndex;
	}

	/**
	 * 组装条件，有值的#name#换成参数?，值按顺序加入values
	 */
	public String composeSQLText(Object model, List<Object> values) {
		String sqlText = rawText;
		for (String name : nameList) {
			Object value;
			// A Map model is read by key and any other model by bean property; both null and
			// missing count as absent.
			if (model instanceof Map) {
				value = ((Map) model).get(name);
			} else {
				value = getCondValueFromModel(name, model);
			}
			if (value != null) {
				sqlText = replaceWithParam(sqlText, "#" + name + "#", value, values);
			} else {
				sqlText = removeUnUsedCondition(sqlText, name);
			}
		}
		return sqlText.trim();
	}

	/**
	 * 把token换成参数?；token在引号中时整个字符串换成?，参数值为引号中的文本，如'%#name#%'
	 */
	private String replaceWithParam(String text, String token, Object value, List<Object> values) {
		// An odd number of single quotes before the token means it sits inside a literal, and then
		// the whole literal becomes ?. For example, "name like '%#n#%'" with n="ab" gives "name
		// like ?" and the value "%ab%". Only the first occurrence of the token is replaced.
		int start = text.indexOf(token);
		int end = start + token.length();
		// The count of quotes equals the length lost when they are deleted.
		int quoteCount = start - text.substring(0, start).replace("'", "").length();
		int quoteEnd = text.indexOf('\'', end);
		if (quoteCount % 2 == 1 && quoteEnd >= 0) {
			int quoteStart = text.lastIndexOf('\'', start);
			value = text.substring(quoteStart + 1, start) + value + text.substring(end, quoteEnd);
			start = quoteStart;
			end = quoteEnd + 1;
		}
		values.add(value);
		return text.substring(0, start) + "?" + text.substring(end);
	}

	/**
	 * 删除表达式中未使用的条件
	 */
	private String removeUnUsedCondition(String text, String varName) {
		// Cuts from the last " and " or " or " before the token (case-insensitive) up to the first
		// space or tab after it, so "a=? and b=#y#" becomes "a=?".
		String token = "#" + varName + "#";
		int tokenPos = text.indexOf(token);
		if (tokenPos < 0) {
			return text;
		}

		int startPos;
		int endPos;
		String lowerText = text.toLowerCase();
		int andPos = lowerText.lastIndexOf(" and ", tokenPos);
		if (andPos < 0) {
			andPos = 0;
		}

		int orPos = lowerText.lastIndexOf(" or ", tokenPos);
		if (orPos < 0) {
			orPos = 0;
		}

		startPos = andPos >= orPos ? andPos : orPos;
		endPos = tokenPos + token.length();
		for (; endPos < text.length(); endPos++) {
			char c = text.charAt(endPos);
			if (c == ' ' || c == '\t') {
				break;
			}
		}

		String unusedText = text.substring(startPos, endPos);
		return text.replace(unusedText, "");
	}

	/**
	 * Any exception from PropertyUtils, such as an unknown property, is swallowed and treated as
	 * an absent value.
	 */
	private Object getCondValueFromModel(String condName, Object model) {
		try {
			return PropertyUtils.getProperty(model, condName);
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("text=").append(rawText);
		sb.append(" positon=").append(position);
		sb.append(" namelist=");
		for (String s : nameList) {
			sb.append(s).append(" ");
		}
		return sb.toString();
	}

	public String getRawText() {
		return rawText;
	}

}
