/*
 * Extends the dbutils QueryRunner with a per-thread transaction connection, inserts that return a
 * generated key, and stored-procedure calls. executeTranscation places a connection with
 * auto-commit off into a ThreadLocal. prepareConnection then hands that connection to every
 * operation on the same thread, and close leaves it open, so all work inside the callback shares
 * one commit or rollback. Outside a transaction, prepareConnection takes a fresh connection from
 * the DataSource, and close closes it afterwards.
 */
package com.garvitor.sweb.dao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ListongQueryRunner extends QueryRunner {
    private Log log = LogFactory.getLog(ListongQueryRunner.class);

    /**
     * Holds the open transaction connection for the current thread only; it is empty outside
     * executeTranscation.
     */
    private ThreadLocal<Connection> threadLocalConn = new ThreadLocal<Connection>();

    public ListongQueryRunner(DataSource ds) {
        super(ds);
    }

    /**
     * 创建带主键返回插入PreparedStatement，具体驱动若需要其他id定义需要扩展此方法
     */
    protected PreparedStatement prepareStatementWithAutoKey(Connection conn, String sql) throws SQLException {
        return conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
    }

    /**
     * 根据指定的autoKey创建PreparedStatement
     * 
     * @param conn
     * @param sql
     * @param autoKey
     * @return
     * @throws SQLException
     */
    protected PreparedStatement prepareStatementWithAutoKey(Connection conn, String sql, String autoKey) throws SQLException {
        // Names the key column explicitly instead of using RETURN_GENERATED_KEYS.
        return conn.prepareStatement(sql, new String[] { autoKey });
    }

    /**
     * 插入sql并获得自动增长id
     * 
     * @param sql 带插入参数SQL
     * @param params 参数
     * @return
     * @throws SQLException
     */
    public int insertAndGetId(String sql, Object[] params) throws SQLException {
        // Inside a transaction this is the thread's connection, which close leaves open.
        Connection conn = prepareConnection();
        try {
            return this.insertAndGetId(conn, sql, params);
        } finally {
            close(conn);
        }
    }

    /**
     * 插入sql并获得自动增长id
     * 
     * @param sql 带插入参数SQL
     * @param params 参数
     * @param autoKey 自动增长id 列名
     * @return
     * @throws SQLException
     */
    public int insertAndGetId(String sql, Object[] params, String autoKey) throws SQLException {
        Connection conn = prepareConnection();
        try {
            return this.insertAndGetId(conn, sql, params, autoKey);
        } finally {
            close(conn);
        }
    }

    private int insertAndGetId(Connection conn, String sql, Object[] params, String autoKey) throws SQLException {
        final String PROC_NAME = "insertAndGetId";

        PreparedStatement stmt = null;
        ResultSet rset = null;
        // -1 is returned when the driver yields no key row; only the first column of the first key
        // row is read, as an int.
        int genId = -1;

        try {
            stmt = this.prepareStatementWithAutoKey(conn, sql, autoKey);

            this.fillStatement(stmt, params);

            stmt.executeUpdate();

            rset = stmt.getGeneratedKeys();

            if (rset != null && rset.next()) {
                genId = rset.getInt(1);
            }

        } catch (SQLException e) {
            log.error(PROC_NAME + " SQLException:", e);
            // rethrow wraps the exception with the SQL and parameters and throws it, so the return
            // after it is not reached.
            this.rethrow(e, sql, params);
            return genId;
        } finally {
            close(rset);
            close(stmt);
        }

        return genId;
    }

    private int insertAndGetId(Connection conn, String sql, Object[] params) throws SQLException {

        PreparedStatement stmt = null;
        ResultSet rset = null;
        int genId = -1;

        try {
            stmt = this.prepareStatementWithAutoKey(conn, sql);

            this.fillStatement(stmt, params);

            stmt.executeUpdate();

            rset = stmt.getGeneratedKeys();

            if (rset != null && rset.next()) {
                genId = rset.getInt(1);
            }

        } catch (SQLException e) {
            this.rethrow(e, sql, params);
            return genId;
        } finally {
            close(rset);
            close(stmt);
        }

        return genId;
    }

    /**
     * Positions are 1-based and params is read at position - 1, so params needs a slot for each
     * declared parameter, OUT ones included, ordered by position.
     */
    public void fillCallcableStatementParam(CallableStatement stmt, Object[] params, List<SQLParameter> paramList) throws SQLException {
        if (params == null || paramList == null || paramList.size() == 0) {
            return;
        }

        ParameterMetaData pmd = stmt.getParameterMetaData();
        // Rejects more values than the call has placeholders.
        if (pmd.getParameterCount() < params.length) {
            throw new SQLException("Too many parameters: expected " + pmd.getParameterCount() + ", was given " + params.length);
        }

        // direction: 0 输入, 1 输出, 2 输入输出
        for (SQLParameter param : paramList) {
            int direction = param.getParamDirection();
            int pos = param.getPosition();

            // An INOUT parameter is both set and registered; a null input is sent with setNull
            // using its declared SQL type.
            if (direction == SQLParameter.PARAM_DIRECTION_IN || direction == SQLParameter.PARAM_DIRECTION_INOUT) {
                if (params[pos - 1] != null) {
                    stmt.setObject(pos, params[pos - 1]);
                } else {
                    stmt.setNull(pos, param.getSQLType());
                }

            }

            if (direction == SQLParameter.PARAM_DIRECTION_OUT || direction == SQLParameter.PARAM_DIRECTION_INOUT) {

                stmt.registerOutParameter(param.getPosition(), param.getSQLType());
            }

        }

    }

    /**
     * 执行存储过程
     * 
     * @param sqlText 完整的存储过程调用字符串，包括?占位参数
     * @param params 参数值
     * @param paramList 参数定义列表
     * @return 输出参数名与值的Map
     * @throws SQLException
     */
    public Map<String, Object> execProcedure(String sqlText, Object[] params, List<SQLParameter> paramList) throws SQLException {
        Connection conn = prepareConnection();
        CallableStatement stmt = null;
        try {
            stmt = conn.prepareCall(sqlText);
            this.fillCallcableStatementParam(stmt, params, paramList);

            stmt.execute();

            // 填充结果
            Map<String, Object> outParamMap = new HashMap<String, Object>();
            // Without a parameter list there is nothing to read back, so an empty map is returned.
            if (paramList == null) {
                return outParamMap;
            }
            for (SQLParameter param : paramList) {
                // Only OUT and INOUT values are read back, by position, and stored under the
                // parameter name.
                if (param.getParamDirection() == SQLParameter.PARAM_DIRECTION_IN) {
                    continue;
                }

                int pos = param.getPosition();
                String paramName = param.getParamName();
                Object obj = stmt.getObject(pos);

                if (log.isDebugEnabled()) {
                    log.debug("get output param name=" + paramName + " pos=" + pos + " value=" + obj);
                }

                outParamMap.put(paramName, obj);
            }

            return outParamMap;

        } finally {
            // The statement is closed before the connection; inside a transaction, close leaves
            // the connection open.
            close(stmt);
            close(conn);
        }

    }

    @Override
    protected Connection prepareConnection() throws SQLException {
        // Returning the thread's connection is what lets inherited operations join an open
        // transaction.
        Connection conn = threadLocalConn.get();

        if (conn == null) {
            conn = super.prepareConnection();
        }

        return conn;
    }

    @Override
    protected void close(Connection conn) throws SQLException {
        Connection tlConn = threadLocalConn.get();

        // Skipping the thread's connection keeps it open until executeTranscation finishes.
        if (conn != tlConn) {
            DbUtils.close(conn);
        }
    }

    public void executeTranscation(SQLCallBack cb) throws SQLException {

        // 已在事务中时加入外层事务，由外层提交或回滚
        if (threadLocalConn.get() != null) {
            // On a nested call no new connection, commit or rollback happens; the outermost call
            // decides the outcome.
            cb.doSQLWork();
            return;
        }

        Connection conn = prepareConnection();

        try {
            // Stored before any work runs, so the callback's operations pick it up through
            // prepareConnection.
            threadLocalConn.set(conn);
            conn.setAutoCommit(false);
            cb.doSQLWork();
            conn.commit();
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } catch (RuntimeException e) {
            conn.rollback();
            throw e;
        } finally {
            // Removed before close, because close leaves the thread's connection open; auto-commit
            // is restored first so the connection is returned in its default mode.
            threadLocalConn.remove();
            try {
                conn.setAutoCommit(true);
            } finally {
                close(conn);
            }
        }

    }

}
