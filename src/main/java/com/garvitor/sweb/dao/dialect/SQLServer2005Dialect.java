/*
 * Rewrites a query for SQL Server 2005 paging. It wraps the query in a common table expression
 * that adds a ROW_NUMBER() column ordered by the query's own order by clause, then keeps the rows
 * between the [offset:int] and [pageend:int] placeholders. The query must contain select, from and
 * order by; if any is missing the error is logged and null is returned. No first-page form is
 * provided.
 */
package com.garvitor.sweb.dao.dialect;

import com.garvitor.sweb.dao.SQLDialect;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SqlSever 2005数据库定义
 */
public class SQLServer2005Dialect implements SQLDialect {
	private static final String SELECT_TOKEN = "select";
	private static final String ORDER_TOKEN = "order by";
	private static final String FROM_TOKEN = "from ";
	private static final Log logger = LogFactory
			.getLog(SQLServer2005Dialect.class);
	private static final String TEMP_TABLE_NAME = "_my_page_temp";

	public SQLServer2005Dialect() {

	}

	/**
	 * 取得分页查询语句，语句中须含有 select、from 和 order by<br>
	 * 例如：select user_id,login_name from tiv_user order by login_name <br>
	 * --with _my_page_temp as (select user_id,login_name ,ROW_NUMBER() OVER (order by login_name) as RowNumber from tiv_user ) select * from _my_page_temp where RowNumber >[offset:int] and RowNumber <=[pageend:int]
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
		int orderPos=sqlText.toLowerCase().indexOf(ORDER_TOKEN);
		int fromPos=sqlText.toLowerCase().indexOf(FROM_TOKEN);
		if(fromPos<0){
			logger.error("page sql must have from!:" + sqlText);
			return null;
		}

		StringBuilder sb = new StringBuilder(sqlText.length() + 100);
		sb.append("with ").append(TEMP_TABLE_NAME).append(" as (");
		sb.append(sqlText.substring(0,fromPos));
		// Example: for select a,b from t order by b, fromPos is 11, so the result is with
		// _my_page_temp as (select a,b ,ROW_NUMBER() OVER (order by b) as RowNumber from t )
		// select * from _my_page_temp where ... order by RowNumber; the inner order by moves into
		// OVER and is cut from the table expression.
		sb.append(",ROW_NUMBER() OVER (").append(orderText).append(") as RowNumber ");
		sb.append(sqlText.substring(fromPos, orderPos));
		sb.append(") select * from ").append(TEMP_TABLE_NAME);
		sb.append(" where RowNumber >[offset:int] and RowNumber <=[pageend:int] order by RowNumber");
		
		return sb.toString();
	}

	@Override
	public String getFirstPageSQLText(String sqlText) {
		// not suitable for sqlserver2005!
		return null;
	}

	/**
	 * Returns the clause from the first order by to the end, lowercased and keeping the keywords,
	 * or null when there is none.
	 */
	private String getOrderText(String sql) {
		sql = sql.toLowerCase();
		int pos = sql.indexOf(ORDER_TOKEN);
		if (pos < 0)
			return null;
		return (sql.substring(pos));
	}
}
