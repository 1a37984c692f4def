package com.garvitor.sweb.dao;

/**
 * 
 * DB操作相关异常基类
 * 
 */
public class DBRuntimeException extends RuntimeException {

    /**
     * 默认构造函数
     */
    public DBRuntimeException() {
        super();
    }

    /**
     * 构造函数
     * 
     * @param message 错误信息
     * @param cause 根异常
     */
    public DBRuntimeException(String message, Throwable cause) {
        // Keeps the root exception as the cause. GeneralDAO passes the SQLException here, so its
        // SQL state and error code stay reachable.
        super(message, cause);
    }

    /**
     * 构造函数
     * 
     * @param message 错误信息
     */
    public DBRuntimeException(String message) {
        super(message);
    }

    /**
     * 构造函数
     * 
     * @param cause 根异常
     */
    public DBRuntimeException(Throwable cause) {
        super(cause);
    }

}
