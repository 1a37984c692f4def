package com.garvitor.sweb.dao;

/**
 * 
 * DAO层的SQL配置、参数等错误
 * 
 */
public class DAORuntimeException extends DBRuntimeException {

    /**
     * 构造函数
     * 
     * @param message 错误信息
     */
    public DAORuntimeException(String message) {
        super(message);
    }

    /**
     * 构造函数
     * 
     * @param message 错误信息
     * @param cause 根异常
     */
    public DAORuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

}
