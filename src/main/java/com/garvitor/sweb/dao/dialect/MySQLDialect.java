package com.garvitor.sweb.dao.dialect;

import com.garvitor.sweb.dao.SQLDialect;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MySQL数据库定义
 */
public class MySQLDialect implements SQLDialect {

	/**
	 * Not used by any code in this class.
	 */
	private static final Log logger = LogFactory.getLog(MySQLDialect.class);

	public MySQLDialect() {

	}

	/**
	 * 取得MySQL数据库分页查询语句，在语句末尾追加 limit [offset:int],[pagesize:int]。 <br>
	 * 例如：select range_id,name from tiv_cate_range order by relate_table <br>
	 * --select range_id,name from tiv_cate_range order by relate_table limit
	 * [offset:int],[pagesize:int]
	 */
	@Override
	public String getPageSQLText(String sqlText) {
		// A null statement gives null, not an exception.
		if (sqlText == null)
			return null;
		StringBuilder sb = new StringBuilder(sqlText.length() + 20);
		sb.append(sqlText);
		sb.append(" limit [offset:int],[pagesize:int]");

		return sb.toString();
	}

	@Override
	public String getFirstPageSQLText(String sqlText){
		return null;
	}
}
