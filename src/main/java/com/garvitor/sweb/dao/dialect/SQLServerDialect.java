/*
 * Builds SQL Server 2000 paging statements from nested top queries. The page query takes the first
 * [#pageend#] rows in the requested order, sorts them in reverse to keep the last [#pagesize#],
 * then restores the requested order; getOrderText and getReverseOrderText supply both order
 * clauses. Queries without select or order by are logged and yield null. The first-page form only
 * inserts a top limit.
 */
package com.garvitor.sweb.dao.dialect;

import com.garvitor.sweb.dao.SQLDialect;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SqlSever 2000数据库定义
 */
public class SQLServerDialect implements SQLDialect {
	private static final String SELECT_TOKEN = "select";
	private static final String ORDER_TOKEN = "order by";
	private static final Log logger = LogFactory
			.getLog(SQLServerDialect.class);

	public SQLServerDialect() {

	}

	/**
	 * 取得分页查询语句<br>
	 * 例如：select user_id,login_name from tiv_user order by login_name <br>
	 * --select * from ( select top [#pagesize#] * from ( select top [#pageend#]
	 * user_id,login_name from tiv_user order by login_name) as temptable1
	 * order by  login_name desc) as temptable2 order by  login_name
	 * 
	 */
	@Override
	public String getPageSQLText(String sqlText) {
		if (sqlText == null)
			return null;
		int pos = sqlText.toLowerCase().indexOf(SELECT_TOKEN);
		if (pos < 0) {
			logger.error("page sql must have select!:" + sqlText);
			return null;
		}
		String orderText = getOrderText(sqlText);
		if (orderText == null) {
			logger.error("page sql must have order by!:" + sqlText);
			return null;
		}
		String reverseOrderText = getReverseOrderText(orderText);

		StringBuilder sb = new StringBuilder(sqlText.length() + 100);
		// Everything after the first select, including its order by, follows the inner top.
		// orderText keeps the space that followed order by, which is why the example shows two
		// spaces there.
		sb.append("select * from ( select top [#pagesize#] * from ( select top [#pageend#]");
		sb.append(sqlText.substring(pos + SELECT_TOKEN.length()));
		sb.append(") as temptable1 order by ");
		sb.append(reverseOrderText);
		sb.append(") as temptable2 order by ");
		sb.append(orderText);
		return sb.toString();
	}

	@Override
	public String getFirstPageSQLText(String sqlText) {
		if (sqlText == null)
			return null;
		int pos = sqlText.toLowerCase().indexOf(SELECT_TOKEN);
		if (pos < 0) {
			logger.error("page sql must have select!:" + sqlText);
			return null;
		}

		StringBuilder sb = new StringBuilder(sqlText.length() + 20);
		sb.append(sqlText);
		// Inserts at pos+7, so exactly one character must follow select: select a from t becomes
		// select top [#pagesize#] a from t.
		sb
				.insert(pos + SELECT_TOKEN.length() + 1,
						"top [#pagesize#] ");

		return sb.toString();
	}

	private String getOrderText(String sql) {
		sql = sql.toLowerCase();
		int pos = sql.indexOf(ORDER_TOKEN);
		if (pos < 0)
			return null;
		// Unlike the 2005 dialect, only the columns after order by are returned, lowercased and
		// with their leading space.
		return (sql.substring(pos + ORDER_TOKEN.length()));
	}

	/**
	 * Flips each comma-separated sort item: desc becomes asc, asc becomes desc, and an item with
	 * no direction gets desc. Example: a desc, b gives a asc,b desc. The text is split on every
	 * comma.
	 */
	private String getReverseOrderText(String text) {
		StringBuilder sb = new StringBuilder(text.length() + 10);
		text = text.toLowerCase();
		String[] cols = text.split(",");
		int pos;
		for (int i = 0; i < cols.length; i++) {
			if (i > 0)
				sb.append(",");
			cols[i] = cols[i].trim();
			pos = cols[i].endsWith(" desc") ? cols[i].length() - 4 : -1;
			if (pos >= 0) {
				sb.append(cols[i].substring(0, pos)).append("asc");
			} else {
				pos = cols[i].endsWith(" asc") ? cols[i].length() - 3 : -1;
				if (pos >= 0) {
					sb.append(cols[i].substring(0, pos)).append("desc");
				} else {
					sb.append(cols[i]).append(" desc");
				}
			}
		}
		return sb.toString();
	}

}
