package com.garvitor.sweb.dao.dialect;

import com.garvitor.sweb.dao.SQLDialect;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Oracle数据库定义
 */
public class OracleDialect implements SQLDialect {

	private static final Log logger = LogFactory.getLog(OracleDialect.class);


	public OracleDialect() {

	}

	
	/**
	 * 取得分页查询语句<br>
	 * 例如 select * from ( select row_.*, rownum rownum_ from ( select
	 * alb_store_shelf_section.* from alb_store_shelf_section order by
	 * alb_store_shelf_section.order_column ) row_ where rownum <= [pageend:int])
	 * where rownum_ > [offset:int]
	 */
	@Override
	public String getPageSQLText(String sqlText) {
		// A null statement gives null.
		if (sqlText == null)
			return null;
		StringBuilder sb = new StringBuilder(sqlText.length() + 100);
		// The inner rownum can only cap the upper bound, because rownum is assigned as rows pass
		// the filter. The outer query filters on the aliased rownum_ to drop the first offset
		// rows. Example: offset 20 and pageend 30 give rows 21 to 30.
		sb.append("select * from ( select row_.*, rownum rownum_ from ( ");
		sb.append(sqlText);
		sb.append(" ) row_ where rownum <= [pageend:int]) where rownum_ > [offset:int]");
		return sb.toString();
	}

	@Override
	public String getFirstPageSQLText(String sqlText){
		return null;
	}
	
}
