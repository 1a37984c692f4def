package com.garvitor.sweb.dao;

import java.sql.SQLException;

/**
 * 事务表达式回调接口定义
 * 
 */
public interface SQLCallBack {

    /**
     * 实现具体的事务操作代码
     * 
     * @throws SQLException
     */
    public void doSQLWork() throws SQLException;
}
