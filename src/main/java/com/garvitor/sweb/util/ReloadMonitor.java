package com.garvitor.sweb.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the reload monitors: once started, a daemon thread compares the last
 * modified time of every key each interval and tells the key's listeners when
 * it changed
 */
public abstract class ReloadMonitor {

  private static Log logger = LogFactory.getLog(ReloadMonitor.class);

  private int interval = 3; // in seconds
  private Map<String, Long> lastModifiedMap = new HashMap<String, Long>();
  private Map<String, List<ReloadListener>> listenerMap = new HashMap<String, List<ReloadListener>>();

  /**
   * return the last modified time of what the key stands for
   */
  public abstract long getLastModified(String key);

  public void setInterval(int seconds) {
    this.interval = seconds;
  }

  public synchronized void addReloadListener(String key, ReloadListener listener) {
    List<ReloadListener> listeners = listenerMap.get(key);
    if (listeners == null) {
      listeners = new ArrayList<ReloadListener>();
      listenerMap.put(key, listeners);
      lastModifiedMap.put(key, getLastModified(key));
    }
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void start() {
    Thread thread = new Thread(new Runnable() {
      public void run() {
        while (true) {
          try {
            Thread.sleep(interval * 1000L);
          }
          catch (InterruptedException e) {
            return;
          }
          checkModified();
        }
      }
    }, "sweb-reload-monitor");
    thread.setDaemon(true);
    thread.start();
  }

  private void checkModified() {
    Map<String, List<ReloadListener>> changedMap = new HashMap<String, List<ReloadListener>>();
    synchronized (this) {
      for (Map.Entry<String, Long> entry : lastModifiedMap.entrySet()) {
        long lastModified = getLastModified(entry.getKey());
        if (lastModified != entry.getValue()) {
          entry.setValue(lastModified);
          changedMap.put(entry.getKey(), new ArrayList<ReloadListener>(listenerMap.get(entry.getKey())));
        }
      }
    }
    // listeners are called outside the lock, they may add keys when reloading
    for (Map.Entry<String, List<ReloadListener>> entry : changedMap.entrySet()) {
      for (ReloadListener listener : entry.getValue()) {
        try {
          listener.reload(entry.getKey());
        }
        catch (RuntimeException e) {
          logger.error("reload error:" + entry.getKey(), e);
        }
      }
    }
  }
}
