/*
 * Callback that reacts to a changed file, given its name.
 */
package com.garvitor.sweb.util;

/**
 * 重新载入变化的监听接口
 */
public interface ReloadListener {

  public void reload(String fileName);
}
