/*
 * Appends PostgreSQL paging to a query as limit and offset placeholders for the caller to fill; no
 * first-page form is provided, so that method returns null.
 */
package com.garvitor.sweb.dao.dialect;

import com.garvitor.sweb.dao.SQLDialect;

public class PostGreDialect implements SQLDialect {

	@Override
	public String getFirstPageSQLText(String sqlText) {
        return null;
	}

	@Override
	public String getPageSQLText(String sqlText) {
		if (sqlText == null)
			return null;
		StringBuilder sb = new StringBuilder(sqlText.length() + 20);
		sb.append(sqlText);
		sb.append(" limit [pagesize:int] offset [offset:int]");
		return sb.toString();
	}

}
