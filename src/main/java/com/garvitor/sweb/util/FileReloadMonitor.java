package com.garvitor.sweb.util;

import java.io.File;

/**
 * Monitor critical sweb files modification to force reload at runtime
 */
public class FileReloadMonitor extends ReloadMonitor {

  private static final FileReloadMonitor instance = new FileReloadMonitor();

  /**
   * The constructor starts monitoring only when the system property simpleweb.reload equals
   * "true", ignoring case.
   */
  private FileReloadMonitor() {
    setInterval(3);
    String reload = System.getProperty("simpleweb.reload");
    if (reload != null && reload.equalsIgnoreCase("true")) {
      start();
    }
  }

  public static FileReloadMonitor getInstance() {
    return instance;
  }

  /**
   * return the last modified time, if it's a folder, return the last modified
   * time of files under it
   */
  @Override
  public long getLastModified(String key) {
    // A missing path, a failed directory listing, or a path that is neither a file nor a directory
    // all give 0.
    File file = new File(key);
    if (!file.exists()) {
      return 0;
    }
    else {
      if (file.isFile()) {
        return file.lastModified();
      }
      else if (file.isDirectory()) {
        File[] files = file.listFiles();
        if (files == null) {
          return 0;
        }
        else {
          long lastModifyTime = 0;
          // Only direct children count: the newest child timestamp is used, and an empty directory
          // yields 0.
          for (int i = 0; i < files.length; i++) {
            long modifyTime = files[i].lastModified();
            if (modifyTime > lastModifyTime) {
              lastModifyTime = modifyTime;
            }
          }
          return lastModifyTime;
        }
      }
      else {
        return 0;
      }
    }
  }
}
