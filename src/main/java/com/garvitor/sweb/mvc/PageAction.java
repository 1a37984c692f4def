/*
 * Base for actions that show one page of query results: the page number comes from the pageNum
 * parameter, a count query sets the total, and the list query gets offset and size values added to
 * its parameter map. The page info, including the names of the other request parameters, is stored
 * as a request attribute for the page tag before the list query runs.
 */
package com.garvitor.sweb.mvc;

import com.garvitor.sweb.dao.GeneralDAO;
import com.garvitor.sweb.dao.SQLParameter;
import com.garvitor.sweb.dao.SQLStatement;
import com.garvitor.sweb.tag.PageInfo;
import com.garvitor.sweb.tag.PageTag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 用于分页显示的Action基类。
 */
public class PageAction extends BaseAction {

	private static final int DEFAULT_PAGE_SIZE = 20;

	private static final String PAGE_NUM_KEY = "pageNum";

	protected int pageSize = DEFAULT_PAGE_SIZE; //当前的页面大小

	/**
	 * Accepts one to nine digits only, which keeps parseInt within int range; anything else gives
	 * page 1, and 0 is raised to 1.
	 */
	protected PageInfo getPageInfo() {
		int pageNum = 1;
		String s = (String)paramMap.get(PAGE_NUM_KEY);
		if (s!=null && s.matches("[0-9]{1,9}")) pageNum = Math.max(Integer.parseInt(s), 1);
		PageInfo pageInfo = new PageInfo();
		pageInfo.setPageNum(pageNum);
		pageInfo.setPageSize(pageSize);

		return pageInfo;
	}

	protected void prepareForPage(PageInfo pageInfo) {
		request.setAttribute(PageTag.PAGE, pageInfo);
	}

	/**
	 * Reads back the page info stored by prepareForPage, so it returns 0 until getPageList has
	 * run.
	 */
	public int getTotalCount() {
		PageInfo pageInfo = (PageInfo)request.getAttribute(PageTag.PAGE);
		if (pageInfo==null) return 0;
		return pageInfo.getTotalRow();
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * 返回值是一个List，其中包含Map。
	 *
	 * @param countSQLKey
	 * @param listSQLKey
	 * @return
	 */
	public List getPageList(String countSQLKey, String listSQLKey) {
		return getPageList(countSQLKey, listSQLKey, null);
	}

	/**
	 * 返回值是一个List，其中包含class属性，列名与类的属性对应
	 *
	 * @param countSQLKey
	 * @param listSQLKey
	 * @param modelClass
	 * @return
	 */
	public List getPageList(String countSQLKey, String listSQLKey, Class modelClass) {
		return getPageList(countSQLKey, listSQLKey, paramMap, modelClass);
	}

	public List getPageList(String countSQLKey, String listSQLKey, Map map, Class modelClass) {
		return getPageList(baseDao, countSQLKey, listSQLKey, map, modelClass);
	}

	/**
	 * Example: page 3, pageSize 20 and 45 rows give offset 40 and count 5, so the map gets offset
	 * 40, pagesize 5 and pageend 45. At or past the last row an empty list returns without the
	 * list query. The map passed in is modified; through the shorter overloads it is the action's
	 * own paramMap.
	 */
	public List getPageList(GeneralDAO dao, String countSQLKey, String listSQLKey,
		Map map, Class modelClass)
	{
		PageInfo pageInfo = getPageInfo();
		int pageNum = pageInfo.getPageNum();
		int offset = (pageNum - 1) * pageSize;

		int totalRow = dao.queryForInt(countSQLKey, map);
		pageInfo.setTotalRow(totalRow);

		pageInfo.setQueryCondition(getQueryCondition()); //设置查询的辅助条件，可用于下一步查询的参数

		this.prepareForPage(pageInfo);

		if (totalRow<=offset) return new ArrayList();
		int count = pageSize;
		if (totalRow-offset<pageSize) count = totalRow - offset;

		map.put("offset", String.valueOf(offset));
		map.put("pagesize", String.valueOf(count));
		map.put("pageend", String.valueOf(offset+count));

		//在第一页时，如果存在listSQLKey.first的配置，优先取这个值
		if (offset==0) {
			// On the first page a statement named listSQLKey.first, when defined, is used instead.
			String firstPageKey = listSQLKey + ".first";
			if (dao.isSQLExist(firstPageKey)) {
				listSQLKey = firstPageKey;
			}
		}

		List list ;
		if (modelClass==null) {
			list = dao.queryForMapList(listSQLKey, map);
		} else {
			list = dao.queryForBeanList(listSQLKey, map, modelClass);
		}

		return list;
	}

	/**
	 * 取SQL需要的参数，用于在下一页时继续保持这些参数
	 *
	 * @param dao
	 * @param sqlKey
	 * @return
	 */
	protected String[] getQueryCondition(GeneralDAO dao, String sqlKey) {
		// Collects a statement's parameter names followed by its replacement names; null when the
		// statement is unknown or has neither.
		SQLStatement sqlStat = dao.getSQLStatement(sqlKey);
		if (sqlStat ==null) return null;

		int conditionCount = sqlStat.getParamCount() + sqlStat.getReplcaeCount();
		if (conditionCount==0) return null;

		String[] condArray = new String[conditionCount];

		int index = 0;
		List<SQLParameter> paramList = sqlStat.getParamList();
		for (SQLParameter param : paramList) {
			condArray[index] = param.getParamName();
			index ++;
		}

		for (String replaceName : sqlStat.getReplaceList()) {
			condArray[index] = replaceName;
			index ++;
		}

		return condArray;
	}

	/**
	 * Names of all request parameters except pageNum, in the map's iteration order.
	 */
	protected String[] getQueryCondition() {
		Iterator iter = paramMap.keySet().iterator();
		int paramCount = paramMap.size();
		if (paramMap.get(PAGE_NUM_KEY)!=null) --paramCount;

		String[] strs = new String[paramCount];
		int index = 0;
		while (iter.hasNext()) {
			String key = (String)iter.next();
			if (key.equals(PAGE_NUM_KEY)) continue;
			strs[index] = key;
			index++;
		}

		return strs;
	}
}
