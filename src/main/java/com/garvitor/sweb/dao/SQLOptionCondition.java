package com.garvitor.sweb.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

public class SQLOptionCondition {
	private List<String> nameList;
	private int position;
	private String rawText;

	public SQLOptionCondition(String paramText, int position) {
		rawText = paramText;
		this.position = position;
		nameList = new ArrayList<String>();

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

	public String composeSQLText(Object model) {
		String sqlText = rawText;
		for (String name : nameList) {
			String value;
			if (model instanceof Map) {
				value = (String) ((Map) model).get(name);
			} else {
				value = getCondValueFromModel(name, model);
			}
			if (value != null) {
				sqlText = sqlText.replace("#" + name + "#", value);
			} else {
				sqlText = removeUnUsedCondition(sqlText, name);
			}
		}
		return sqlText.trim();
	}

	/**
	 * 删除表达式中未使用的条件
	 */
	private String removeUnUsedCondition(String text, String varName) {
		String token = "#" + varName + "#";
		int tokenPos = text.indexOf(token);
		if (tokenPos < 0) {
			return text;
		}

		int startPos;
		int endPos;
		int andPos = text.lastIndexOf(" and ", tokenPos);
		if (andPos < 0) {
			andPos = 0;
		}

		int orPos = text.lastIndexOf(" or ", tokenPos);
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

	private String getCondValueFromModel(String condName, Object model) {
		Object value;
		try {
			value = PropertyUtils.getProperty(model, condName);
			return value.toString();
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
