/*
 * Executes SQL looked up by key from an SQLManager, binding values taken from a Map or a JavaBean.
 * Each public operation fetches the SQLStatement and builds the positional parameter array with
 * prepareSQLParam, which also splices in values from optional conditions. It builds the final text
 * with replaceSQLText, which substitutes #name# variables and expands optional where-clause
 * tokens. It logs both, hands them to the ListongQueryRunner, and turns any SQLException into
 * DBRuntimeException. Both setters must run before any other call, since the runner is only
 * created in setDataSource. Transaction helpers run work through the runner, so calls made inside
 * share one connection per thread.
 */
package com.garvitor.sweb.dao;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DAO组件上层
 * 
 */
public class GeneralDAO {
    /**
     * Kept only as set; all database access goes through runner, which is built from this same
     * DataSource.
     */
    private DataSource dataSource;

    private SQLManager sqlManager;

    /**
     * Null until setDataSource runs; every query, update, batch and transaction call dereferences
     * it.
     */
    private ListongQueryRunner runner;

    private static final Log logger = LogFactory.getLog(GeneralDAO.class);

    /**
     * 设定DataSource
     * 
     * @param dataSource DataSource
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        // A new runner is built on each call, so the runner always matches the most recent
        // DataSource.
        runner = new ListongQueryRunner(dataSource);
    }

    /**
     * 设定SQLManager
     * 
     * @param sqlManager SQLManager
     */
    public void setSqlManager(SQLManager sqlManager) {
        this.sqlManager = sqlManager;
    }

    /**
     * 判断某个SQL配置是否存在
     * 
     * @param sqlKey sql id
     * @return boolean
     */
    public boolean isSQLExist(String sqlKey) {
        // Lets callers test a key before calling the methods that throw DAORuntimeException for an
        // unknown key.
        SQLStatement sqlStat = this.sqlManager.getSQLStatement(sqlKey);

        if (sqlStat == null) {
            return false;
        }

        return true;
    }

    public SQLStatement getSQLStatement(String sqlKey) {
        return this.sqlManager.getSQLStatement(sqlKey);
    }

    /**
     * 打印sql
     * 
     * @param sql
     * @param params
     */
    private void logSQL(String sql, Object[] params) {
        // The message is built only when debug logging is on; with null params only the SQL is
        // logged.
        if (logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("exec SQL:").append(sql);
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    sb.append(" param[").append(i).append("]=").append(params[i]);
                }
            }
            logger.debug(sb.toString());
        }
    }

    /**
     * update操作
     * 
     * @param sqlKey sql id
     * @param model javabean
     * @return 返回操作记录条数
     * @throws DBRuntimeException DB 异常
     */
    public int update(String sqlKey, Object model) {
        SQLStatement sqlStat = this.sqlManager.getSQLStatement(sqlKey);

        if (sqlStat == null) {
            throw new DAORuntimeException("can't find sql for key:" + sqlKey);
        }

        // Both the parameters and the text are derived from the same model, and prepareSQLParam
        // orders the optional-condition values to match the text that replaceSQLText produces.
        Object[] params = this.prepareSQLParam(sqlStat, model);
        String sqlText = this.replaceSQLText(sqlStat, model);

        logSQL(sqlText, params);

        try {
            return this.runner.update(sqlText, params);
        } catch (SQLException e) {
            throw new DBRuntimeException("update DB error", e);
        }
    }

    /**
     * 根据ID更新
     * 
     * @param sqlKey
     * @param id
     * @return
     */
    public int updateByID(String sqlKey, String id) {
        SQLStatement sqlStat = this.sqlManager.getSQLStatement(sqlKey);

        if (sqlStat == null) {
            throw new DAORuntimeException("can't find sql for key:" + sqlKey);
        }

        // The id's Java type comes from the first declared parameter, e.g. type INT turns "42"
        // into Integer 42.
        SQLParameter param = sqlStat.getParameter(0);
        if (param == null) {
            throw new DAORuntimeException("no param for updateByID,sqlkey=" + sqlKey);
        }

        Object idObj = getIDObject(id, param.getParamType());

        // The stored text is used as is: no #name# substitution or optional-condition expansion
        // happens here, so only the single id value is bound.
        String sqlText = sqlStat.getSqlText();
        Object params[] = { idObj };
        logSQL(sqlText, params);

        try {
            return this.runner.update(sqlText, params);
        } catch (SQLException e) {
            throw new DBRuntimeException("update DB error", e);
        }

    }

    /**
     * 插入记录并返回数据库自动增长集
     * 
     * @param sqlKey sql id
     * @param model 数据源(javabean或者map)
     * @return 返回本条记录自动增长值
     */
    public int insertAndGetId(String sqlKey, Object model) {
        SQLStatement sqlStat = this.sqlManager.getSQLStatement(sqlKey);

        if (sqlStat == null) {
            throw new DAORuntimeException("can't find sql for key:" + sqlKey);
        }

        Object[] params = this.prepareSQLParam(sqlStat, model);
        String sqlText = this.replaceSQLText(sqlStat, model);

        logSQL(sqlText, params);

        try {

            // With an autoKey column configured, the driver is asked for that named column;
            // otherwise RETURN_GENERATED_KEYS is used. Either way -1 comes back when the driver
            // returns no key row.
            if (sqlStat.getAutoKey() != null) {
                return this.runner.insertAndGetId(sqlText, params, sqlStat.getAutoKey());
            } else
                return this.runner.insertAndGetId(sqlText, params);
        } catch (SQLException e) {
            throw new DBRuntimeException("update DB error", e);
        }
    }

    /**
     * 查询返回Map对象
     * 
     * @param sqlKey sql id
     * @param paramMap 参数Map
     * @return 返回Map对象(若没有记录则返回null)
     */
    public Map queryForMap(String sqlKey, Map paramMap) {
        // MapHandler reads only the first row; any further rows are ignored.
        return (Map) this.query(sqlKey, paramMap, new MapHandler());
    }

    /**
     * 查询返回map列表
     * 
     * @param sqlKey sql id
     * @param paramMap 参数Map
     * @return 返回map列表结果集
     */
    public List queryForMapList(String sqlKey, Map paramMap) {
        return (List) this.query(sqlKey, paramMap, new MapListHandler());
    }

    /**
     * 查询返回自定义javabean
     * 
     * @param sqlKey sql id
     * @param paramMap 参数Map
     * @param beanClass 返回类
     * @return 返回自定义javabean(若没有记录则返回null)
     */
    public Object queryForBean(String sqlKey, Map paramMap, Class beanClass) {
        return this.query(sqlKey, paramMap, new BeanHandler(beanClass));
    }

    /**
     * 查询返回自定义javabean列表
     * 
     * @param sqlKey sql id
     * @param paramMap 参数Map
     * @param beanClass 列表javabean的class
     * @return 返回自定义javabean列表结果集
     */
    public List queryForBeanList(String sqlKey, Map paramMap, Class beanClass) {
        return (List) this.query(sqlKey, paramMap, new BeanListHandler(beanClass));
    }

    /**
     * 查询返回一个scalar结果，自动将结果转换为Java类型
     * 
     * @param sqlKey sql id
     * @param paramMap 参数Map
     * @return 返回scalar结果
     */
    public Object queryForScalar(String sqlKey, Map paramMap) {
        // ScalarHandler returns the first column of the first row, or null when there is no row;
        // the typed helpers below build on this.
        return this.query(sqlKey, paramMap, new ScalarHandler());
    }

    /**
     * Defaults allowNull to true, so both an empty result and a SQL NULL yield 0.
     */
    public int queryForInt(String sqlKey, Map paramMap) {
        return queryForInt(sqlKey, paramMap, true);
    }

    /**
     * 查询SQL返回int型结果，若没有记录或者result null且不允许为null则抛出异常
     * 
     * @param sqlKey sql id
     * @param paramMap 参数Map
     * @param allowNull 是否允许为null，若否，则抛出异常
     * @return int result
     */
    public int queryForInt(String sqlKey, Map paramMap, boolean allowNull) {
        Object result = this.queryForScalar(sqlKey, paramMap);
        if (result == null) {
            if (allowNull) {
                return 0;
            } else {
                throw new DBRuntimeException("query for int return no result:" + sqlKey);
            }
        }
        // Long is narrowed with a cast, which keeps only its low 32 bits, and BigDecimal.intValue
        // drops any fraction, e.g. 12.9 becomes 12. Any other class, such as Short or Double,
        // falls through to the exception.
        if (result instanceof Long) {
            return (int) ((Long) result).longValue();
        } else if (result instanceof Integer) {
            return ((Integer) result).intValue();
        } else if (result instanceof BigDecimal) {
            return ((BigDecimal) result).intValue();
        }

        throw new DBRuntimeException("query for int return type error:" + sqlKey + " type=" + result.getClass());
    }

    public long queryForLong(String sqlKey, Map paramMap) {
        return this.queryForLong(sqlKey, paramMap, true);
    }

    /**
     * 查询SQL返回long型结果，若没有记录或者result null且不允许为null则抛出异常
     * 
     * @param sqlKey sql id
     * @param paramMap 参数Map
     * @param allowNull 是否允许为null，若否，则抛出异常
     * @return long result
     */
    public long queryForLong(String sqlKey, Map paramMap, boolean allowNull) {
        Object result = this.queryForScalar(sqlKey, paramMap);
        if (result == null) {
            if (allowNull) {
                return 0;
            } else {
                throw new DBRuntimeException("query for long return no result:" + sqlKey);
            }
        }
        // Integer widens without loss and BigDecimal.longValue drops any fraction; any other class
        // falls through to the exception.
        if (result instanceof Long) {
            return ((Long) result).longValue();
        } else if (result instanceof Integer) {
            return ((Integer) result).intValue();
        } else if (result instanceof BigDecimal) {
            return ((BigDecimal) result).longValue();
        }

        throw new DBRuntimeException("query for long return type error:" + sqlKey + " type=" + result.getClass());
    }

    /**
     * 查询SQL返回string型结果
     * 
     * @param sqlKey sql id
     * @param paramMap 参数Map
     * @return string result
     */
    public String queryForString(String sqlKey, Map paramMap) {
        return this.queryForString(sqlKey, paramMap, true);
    }

    /**
     * 查询SQL返回string型结果
     * 
     * @param sqlKey
     * @param paramMap
     * @param allowNull
     * @return
     */
    public String queryForString(String sqlKey, Map paramMap, boolean allowNull) {
        // The column value must already be a String, because the scalar is cast rather than
        // converted.
        String strObj = (String) this.queryForScalar(sqlKey, paramMap);

        if (strObj != null) {
            return strObj;
        }

        if (allowNull) {
            return null;
        }

        throw new DBRuntimeException("query for string return no result:" + sqlKey);
    }

    /**
     * 查询SQL
     * 
     * @param sqlKey sql id
     * @param paramMap 参数Map
     * @param handler 结果集处理器
     * @return 结果集处理器返回的结果
     * @throws DBRuntimeException DB 异常
     */
    private Object query(String sqlKey, Map paramMap, ResultSetHandler handler) {
        // Shared by every queryFor method: the handler decides the shape of the result, and the
        // Map feeds both the bound parameters and the text substitution.
        SQLStatement sqlStat = this.sqlManager.getSQLStatement(sqlKey);

        if (sqlStat == null) {
            throw new DAORuntimeException("can't find sql for key:" + sqlKey);
        }

        Object[] params = this.prepareSQLParam(sqlStat, paramMap);
        String sqlText = this.replaceSQLText(sqlStat, paramMap);

        logSQL(sqlText, params);

        try {
            return this.runner.query(sqlText, handler, params);
        } catch (SQLException e) {
            throw new DBRuntimeException("query DB error:", e);
        }
    }

    /**
     * 准备SQL参数
     * 
     * @param sqlStat SQLStatement
     * @param model 参数Model
     * @return SQL执行所需要的参数
     */
    private Object[] prepareSQLParam(SQLStatement sqlStat, Object model) {
        // A statement without declared parameters needs no model, although optional conditions may
        // still add values from it.
        int paramCount = sqlStat.getParamCount();
        if (paramCount == 0) {
            return addOptionParam(sqlStat, model, null);
        }

        if (model == null) {
            throw new DAORuntimeException("sql need parameter!:" + sqlStat.getRawText());
        }

        Object[] params = new Object[paramCount];

        // Values are filled in declared order, so params[i] matches the i-th placeholder before
        // any optional values are spliced in.
        for (int i = 0; i < paramCount; i++) {
            SQLParameter sqlParam = sqlStat.getParameter(i);

            // 输出参数(direction 1)不传值
            if (sqlParam.getParamDirection() == SQLParameter.PARAM_DIRECTION_OUT) {
                params[i] = null;
                continue;
            }

            String paramName = sqlParam.getParamName();

            // Map values are converted by declared type; bean properties are read as they are,
            // except that a Date becomes a Timestamp.
            if (model instanceof Map) {
                params[i] = this.getParamValueFromMap(paramName, (Map) model, sqlParam.getParamType());
            } else {
                params[i] = this.getParamValueFromModel(paramName, model);
            }

        }

        return addOptionParam(sqlStat, model, params);
    }

    /**
     * 可选条件中的值作为SQL参数，插入到条件所在的位置
     * 
     * @param sqlStat SQLStatement
     * @param model 参数Model
     * @param params 其他SQL参数
     * @return SQL执行所需要的参数
     */
    private Object[] addOptionParam(SQLStatement sqlStat, Object model, Object[] params) {
        List<Object> paramList = new ArrayList<Object>();
        if (params != null) {
            paramList.addAll(Arrays.asList(params));
        }
        for (SQLOptionCondition cond : sqlStat.getOptCondList()) {
            List<Object> values = new ArrayList<Object>();
            cond.composeSQLText(model, values);
            // Each condition's values go in at its paramIndex, shifted by the number of optional
            // values already inserted. Example: with paramCount 2 and params [a, b], a condition
            // with paramIndex 1 yielding [x] is inserted at 1+2-2=1, giving [a, x, b]. A following
            // one with paramIndex 2 yielding [y] is inserted at 2+3-2=3, giving [a, x, b, y].
            paramList.addAll(cond.getParamIndex() + paramList.size() - sqlStat.getParamCount(), values);
        }
        // When nothing was added, the original array is returned, which is null when the statement
        // has no declared parameters and no optional values.
        return paramList.size() == sqlStat.getParamCount() ? params : paramList.toArray();
    }

    /**
     * 从javabean获取参数
     * 
     * @param paramName 参数名
     * @param model bean对象
     * @return 参数值
     */
    private Object getParamValueFromModel(String paramName, Object model) {
        try {
            // Any lookup failure, including a missing property, surfaces as DAORuntimeException.
            Object value = PropertyUtils.getProperty(model, paramName);

            if (value instanceof Date) {
                return new Timestamp(((Date) value).getTime());
            }
            return value;
        } catch (Exception e) {
            throw new DAORuntimeException("prepareSQLParam error", e);
        }

    }

    /**
     * Map中获取普通类型参数值
     * 
     * @param paramName 参数名
     * @param paramMap Map参数对象
     * @param paramType 参数类型(0:string 1:int 2:long 3:date 4:BigDecimal)
     * @return 参数值
     */
    private Object getParamValueFromMap(String paramName, Map paramMap, int paramType) {
        Object obj = paramMap.get(paramName);

        // A missing or null string parameter binds as the empty string rather than SQL NULL.
        if (obj == null && paramType == SQLParameter.PARAM_TYPE_STRING) {
            return "";
        }

        // Non-string values, including null for non-string types, are bound unchanged, except a
        // Date, which JDBC receives as a Timestamp.
        if (!(obj instanceof String)) {
            if (obj instanceof Date) {
                return new Timestamp(((Date) obj).getTime());
            }
            return obj;
        }

        String value = (String) obj;

        if (value == null) {
            throw new DAORuntimeException("prepareSQLParam error,no param in map:" + paramName);
        }

        // String input is parsed by declared type, e.g. "42" becomes Integer 42 for INT and Long
        // 42 for LONG; a malformed number throws NumberFormatException.
        switch (paramType) {
        case SQLParameter.PARAM_TYPE_STRING:
            return value;
        case SQLParameter.PARAM_TYPE_INT: {
            return Integer.parseInt(value);
        }
        case SQLParameter.PARAM_TYPE_LONG: {
            return Long.parseLong(value);
        }
        case SQLParameter.PARAM_TYPE_DATE: {
            // A pattern can be supplied per parameter under the key name + ".format". Parsing is
            // not lenient, so out-of-range fields fail instead of rolling over.
            String format = (String) paramMap.get(paramName + ".format");
            if (format == null) {
                format = "yyyyMMddHHmmss";
            }
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(format);
                dateFormat.setLenient(false);
                Date d = dateFormat.parse(value);
                return new Timestamp(d.getTime());
            } catch (ParseException e) {
                throw new DAORuntimeException("prepareSQLParam error,date foramt error:format=" + format + " value=" + value, e);
            }
        }
        case SQLParameter.PARAM_TYPE_DECIMAL: {
            return new BigDecimal(value);
        }
        }

        // Unrecognized types keep the raw string.
        return value;

    }

    /**
     * Only string, int and long conversions exist here; any other declared type, date included,
     * gets the raw string.
     */
    private Object getIDObject(String value, int type) {
        switch (type) {
        case SQLParameter.PARAM_TYPE_STRING:
            return value;
        case SQLParameter.PARAM_TYPE_INT: {
            return Integer.parseInt(value);
        }
        case SQLParameter.PARAM_TYPE_LONG: {
            return Long.parseLong(value);
        }
        }

        return value;
    }

    /**
     * 组装SQL文本
     * 
     * @param sqlStat SQLStatement
     * @param model 参数Model
     * @return 组装好参数的SQL文本
     */
    private String replaceSQLText(SQLStatement sqlStat, Object model) {
        // Variable substitution runs first, and the optional-condition tokens are then expanded on
        // its result.
        String sqlText = sqlStat.getSqlText();
        sqlText = composeReplaceVar(sqlText, sqlStat.getReplaceList(), model);
        sqlText = composeOptionCondition(sqlText, sqlStat.getOptCondList(), model);
        return sqlText;
    }

    /**
     * Each #name# is replaced by the value's toString, written into the SQL text rather than
     * bound. Example: name tbl with value user_a turns "from #tbl#" into "from user_a". From a
     * Map, a missing name becomes "" and the token vanishes; from a bean, a null property leaves
     * the token in place.
     */
    private String composeReplaceVar(String sqlText, List<String> nameList, Object model) {
        if (nameList == null) {
            return sqlText;
        }

        for (String varName : nameList) {
            Object value;
            if (model instanceof Map) {
                value = this.getParamValueFromMap(varName, (Map) model, SQLParameter.PARAM_TYPE_STRING);
            } else {
                value = this.getParamValueFromModel(varName, model);
            }
            if (value != null) {
                sqlText = sqlText.replace("#" + varName + "#", value.toString());
            }
        }
        return sqlText;
    }

    /**
     * Each optional condition owns a token #?n?#, where n is its position. The text between the
     * last preceding "where" and the token decides how the condition is joined. If fixed
     * conditions exist there, the condition's text replaces the token as is. If none exist, a
     * leading "and " is stripped, and an empty condition also removes the "where" when no later
     * optional token follows.
     */
    private String composeOptionCondition(String sqlText, List<SQLOptionCondition> optCondList, Object model) {
        if (optCondList == null) {
            return sqlText;
        }

        for (SQLOptionCondition cond : optCondList) {
            int index = cond.getPosition();
            String token = "#?" + index + "?#";
            int tokenPos = sqlText.indexOf(token);
            if (tokenPos < 0) {
                continue;
            }

            // The match runs on a lowercased copy, so "WHERE" is found too; wherePos + 5 skips the
            // keyword itself.
            int wherePos = sqlText.toLowerCase().lastIndexOf("where", tokenPos);
            String fixCond = sqlText.substring(wherePos + 5, tokenPos).trim();

            // A throwaway list is passed because addOptionParam already collected the bound
            // values; only the text is used here.
            String condText = cond.composeSQLText(model, new ArrayList<Object>());

            String removeStr = token;
            if (fixCond.length() == 0) {
                if (condText.length() == 0) {
                    // 后面还有可选条件时保留where，由后面的条件去掉
                    if (sqlText.indexOf("#?", tokenPos + token.length()) < 0) {
                        // Example: "select * from t where #?0?#" with an empty condition and no
                        // later token becomes "select * from t ". With a later token the where
                        // stays, so that token's condition can use it or remove it.
                        removeStr = sqlText.substring(wherePos, tokenPos + token.length());
                    }
                } else {
                    if (condText.toLowerCase().startsWith("and ")) {
                        // Example: "where #?0?#" with condition "and a = ?" becomes "where a = ?".
                        condText = condText.substring(4);
                    }
                }
            }

            sqlText = sqlText.replace(removeStr, condText);
        }

        return sqlText;
    }

    /**
     * Exposes the runner so callers can run SQL directly on the same per-thread transaction
     * connection.
     */
    public ListongQueryRunner getRunner() {
        return runner;
    }

    /**
     * 调用执行存储过程
     * 
     * @param sqlKey sql 配置的key
     * @param paramMap 参数列表
     * @return 存储过程输出参数结果,key为paramname-定义的输出参数
     */
    public Map execProcedureWithMap(String sqlKey, Map paramMap) {
        return execProcedure(sqlKey, paramMap);
    }

    public Map execProcedureWithModel(String sqlKey, Object model) {
        return execProcedure(sqlKey, model);
    }

    private Map execProcedure(String sqlKey, Object paramObj) {
        SQLStatement sqlStat = this.sqlManager.getSQLStatement(sqlKey);

        if (sqlStat == null) {
            throw new DAORuntimeException("can't find sql for key:" + sqlKey);
        }

        // OUT parameters get null slots in params, so the array stays aligned with the positions
        // that the runner registers from the declared parameter list.
        Object[] params = this.prepareSQLParam(sqlStat, paramObj);
        String sqlText = this.replaceSQLText(sqlStat, paramObj);

        logSQL(sqlText, params);

        try {
            return this.runner.execProcedure(sqlText, params, sqlStat.getParamList());
        } catch (SQLException e) {
            throw new DBRuntimeException("query DB error:", e);
        }
    }

    /**
     * 准备SQL多条参数
     * 
     * @param sqlStat
     * @param models
     * @return
     */
    private Object[][] prepareBatchSQLParam(SQLStatement sqlStat, Object[] models) {
        return prepareBatchSQLParam(sqlStat, models, 0, models.length);
    }

    /**
     * Each row is prepared independently with prepareSQLParam. The count is clipped to what
     * remains after start, e.g. 10 models with start 8 and count 5 yield 2 rows.
     */
    private Object[][] prepareBatchSQLParam(SQLStatement sqlStat, Object[] models, int start, int count) {
        int maxCount = models.length - start;
        if (count > maxCount) {
            count = maxCount;
        }
        Object[][] batchParams = new Object[count][];

        for (int i = 0; i < count; i++) {
            batchParams[i] = prepareSQLParam(sqlStat, models[start + i]);
        }

        return batchParams;
    }

    public int[] executeBatch(String sqlKey, Object[] models) {
        return executeBatch(sqlKey, models, 0, models.length);
    }

    /**
     * 批量执行SQL
     * 
     * @param sqlKey
     * @param models
     * @return
     */
    public int[] executeBatch(String sqlKey, Object[] models, int start, int count) {
        SQLStatement sqlStat = this.sqlManager.getSQLStatement(sqlKey);

        if (sqlStat == null) {
            throw new DAORuntimeException("can't find sql for key:" + sqlKey);
        }

        if (models == null || models.length == 0) {
            throw new DAORuntimeException("execute batch models array is empty");
        }

        Object[][] batchParams = prepareBatchSQLParam(sqlStat, models, start, count);

        // The SQL text comes from models[start] only, so its #name# variables and optional
        // conditions apply to every row of the batch.
        String sqlText = this.replaceSQLText(sqlStat, models[start]);

        // Only the first row's parameters are logged.
        logSQL(sqlText, batchParams[0]);

        try {
            return this.runner.batch(sqlText, batchParams);
        } catch (SQLException e) {
            throw new DBRuntimeException("update DB error", e);
        }

    }

    /**
     * 事务处理
     * 
     * @param cb
     */
    public void executeTranscation(SQLCallBack cb) {

        try {
            // Work in the callback shares one connection and commits or rolls back as a unit; if
            // this thread already has a transaction open, the work joins it.
            this.runner.executeTranscation(cb);
        } catch (SQLException e) {
            throw new DBRuntimeException("exec transaction error", e);
        }
    }

    public void executeBatchInTransaction(final String sqlKey, final Object[] models) {
        executeBatchInTransaction(sqlKey, models, 0, models.length);
    }

    public void executeBatchInTransaction(final String sqlKey, final Object[] models, final int start, final int count) {
        // executeBatch reports failure as DBRuntimeException, a RuntimeException, so the failure
        // reaches the runner's rollback.
        SQLCallBack cb = new SQLCallBack() {
            public void doSQLWork() throws java.sql.SQLException {
                GeneralDAO.this.executeBatch(sqlKey, models, start, count);
            };
        };

        try {
            this.runner.executeTranscation(cb);
        } catch (SQLException e) {
            throw new DBRuntimeException("exec batch in transaction error", e);
        }

    }

    /**
     * List中的模板数据批量commit
     * 
     * @param sqlKey
     * @param modelList
     * @param commitCount
     */
    public void executeBatchInTransaction(final String sqlKey, List modelList, final int commitCount) {
        // A null list returns silently. Elements are sent in chunks of commitCount, each chunk in
        // its own transaction, so chunks already committed stay committed when a later one fails.
        // Example: 5 elements with commitCount 2 run as batches of 2, 2 and 1.
        if (modelList == null) {
            return;
        }

        // One buffer is reused for every chunk, and each chunk overwrites it from index 0. The
        // tail call passes count, so stale entries beyond it are not sent.
        Object[] models = new Object[commitCount];
        int count = 0;
        for (Iterator iter = modelList.iterator(); iter.hasNext();) {
            Object element = iter.next();
            models[count] = element;
            count++;

            if (count >= commitCount) {
                executeBatchInTransaction(sqlKey, models);
                count = 0;
            }

        }

        if (count > 0) {
            this.executeBatchInTransaction(sqlKey, models, 0, count);
        }
    }

}
