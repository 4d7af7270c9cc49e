/*
 * Finds an update file in a folder by its suffix, and cuts a file name from a path.
 */
package com.example.metarua;

import java.io.File;

public class AppUtil {
  /** The path of a file in dir whose name ends with suffix, or null when there is none. */
  public static String obtainUpdateFilePath(String dir, String suffix) {
    // listFiles gives null when dir is missing or is not a folder, so the method returns null
    // then.
    File[] files = new File(dir).listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isFile() && file.getName().endsWith(suffix)) {
          return file.getPath();
        }
      }
    }
    return null;
  }

  public static String getFileNameByPath(String path) {
    // A path with no '/' makes lastIndexOf return -1, so the whole path comes back.
    return path.substring(path.lastIndexOf('/') + 1);
  }
}
