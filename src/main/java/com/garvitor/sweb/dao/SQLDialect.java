package com.garvitor.sweb.dao;

/**
 * SQL方言，分页处理方式
 * 
 * 
 */
public interface SQLDialect {
    /**
     * 将原有的SQL转换成分页SQL
     */
    public String getPageSQLText(String sqlText);

    /**
     * 取得分页开始的SQL
     */
    public String getFirstPageSQLText(String sqlText);
}
