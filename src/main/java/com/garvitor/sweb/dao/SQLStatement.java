/*
 * Parses SQL text with delimited markers into the text to execute plus the metadata needed to run
 * it. A plain marker becomes ? and an SQLParameter numbered from 1. A marker starting with # stays
 * inline, with its name added to replaceList. A marker starting with ? becomes the placeholder
 * #?N?# and an SQLOptionCondition, and an empty marker stays as literal tokens. All parsing
 * happens once, in the constructor, and the getters return the internal lists directly.
 */
package com.garvitor.sweb.dao;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 解析SQL文本，将其中的参数值拿出来
 * 
 */
public class SQLStatement {
	private String rawText;
	private String sqlText;
	/**
	 * Kept in placeholder order; entry i has position i+1.
	 */
	private List<SQLParameter> paramList;
	private List<String> replaceList;
	private List<SQLOptionCondition> optCondList;
	private String autoKey;

	/**
	 * 构造函数
	 */
	public SQLStatement(String text, char paramOpenToken, char paramCloseToken) {
		rawText = text;
		parseSQLText(paramOpenToken, paramCloseToken);
	}

	public String getRawText() {
		return rawText;
	}

	public String getSqlText() {
		return sqlText;
	}

	public List<SQLParameter> getParamList() {
		return paramList;
	}

	public List<String> getReplaceList() {
		return replaceList;
	}

	public List<SQLOptionCondition> getOptCondList() {
		return optCondList;
	}

	public int getParamCount() {
		return paramList.size();
	}

	public int getReplcaeCount() {
		return replaceList.size();
	}

	/**
	 * Returns null for an index past the end; a negative index throws.
	 */
	public SQLParameter getParameter(int index) {
		if (index >= paramList.size()) {
			return null;
		}
		return paramList.get(index);
	}

	public String getReplaceName(int index) {
		if (index >= replaceList.size()) {
			return null;
		}
		return replaceList.get(index);
	}

	/**
	 * Example with brackets: "where id=[id:int] [?and n=#n#?] order by [#col#]" gives "where id=?
	 * #?0?# order by #col#", paramList [id at position 1], condition 0 with paramIndex 1, and
	 * replaceList [col].
	 */
	private void parseSQLText(char paramOpenToken, char paramCloseToken) {
		paramList = new ArrayList<SQLParameter>();
		replaceList = new ArrayList<String>();
		optCondList = new ArrayList<SQLOptionCondition>();
		int prevPos = 0;
		int tokenOpenPos = -1;
		int tokenClosePos = -1;

		tokenOpenPos = rawText.indexOf(paramOpenToken);
		if (tokenOpenPos >= 0) {
			// The close token is searched only after the open one, so a close token appearing
			// before it stays plain text.
			tokenClosePos = rawText.indexOf(paramCloseToken, tokenOpenPos + 1);
		}

		// Without a complete pair, the text is used unchanged.
		if ((tokenOpenPos >= 0) && (tokenClosePos >= 0)) {
			StringBuilder sb = new StringBuilder();
			while ((tokenOpenPos >= 0) && (tokenClosePos >= 0)) {

				// 增加未使用的文本段
				sb.append(rawText.substring(prevPos, tokenOpenPos));
				String paramText = rawText.substring(tokenOpenPos + 1,
						tokenClosePos);

				if (paramText.length() == 0) {
					// An empty marker writes out the two token characters, so literal delimiters
					// can still appear in SQL.
					sb.append(paramOpenToken).append(paramCloseToken);
				} else if (paramText.charAt(0) == '#') {
					sb.append(paramText);
					// Drops the first and last character, expecting the marker to end with '#'.
					replaceList.add(paramText.substring(1,
							paramText.length() - 1));
				} else if (paramText.charAt(0) == '?') {
					// Likewise drops the leading and trailing '?' before the condition text is
					// parsed.
					int index = addOptionCondition(paramText.substring(1,
							paramText.length() - 1));
					sb.append("#?").append(index).append("?#");
				} else {
					addParameter(paramText);
					sb.append("?");
				}

				prevPos = tokenClosePos + 1;
				tokenOpenPos = rawText.indexOf(paramOpenToken, prevPos);
				tokenClosePos = rawText.indexOf(paramCloseToken,
						tokenOpenPos + 1);
			}

			// Once no further pair is found, the remaining text is appended as is.
			sb.append(rawText.substring(prevPos));
			sqlText = sb.toString();
		} else {
			sqlText = rawText;
		}
	}

	private void addParameter(String paramText) {
		int index = paramList.size();
		// Positions are 1-based to match JDBC parameter numbering.
		SQLParameter param = new SQLParameter(paramText, index + 1);
		paramList.add(param);
	}

	/**
	 * Returns the condition's 0-based index used in #?N?#, and records how many plain parameters
	 * precede it.
	 */
	private int addOptionCondition(String paramText) {
		int index = optCondList.size();
		SQLOptionCondition cond = new SQLOptionCondition(paramText, index,
				paramList.size());
		optCondList.add(cond);
		return index;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\nrawText=").append(rawText);
		sb.append("\nsqlText=").append(sqlText);
		sb.append("\nparamList:\n");
		Iterator<SQLParameter> iter = paramList.iterator();
		int index = 0;
		while (iter.hasNext()) {
			SQLParameter param = iter.next();
			sb.append("[").append(index).append("]:").append(param)
					.append("\n");
			index++;
		}
		sb.append("\nreplaceList:\n");
		Iterator<String> iter2 = replaceList.iterator();
		while (iter2.hasNext()) {
			String s = iter2.next();
			sb.append(s).append(" ");
		}
		sb.append("\n");
		sb.append("\noptCondList:\n");
		Iterator<SQLOptionCondition> iter3 = optCondList.iterator();
		while (iter3.hasNext()) {
			SQLOptionCondition cond = iter3.next();
			sb.append(cond).append("\n");
		}
		sb.append("\n");
		return sb.toString();
	}

	public void setAutoKey(String autoKey) {
		this.autoKey = autoKey;
	}

	public String getAutoKey() {
		return autoKey;
	}
}
