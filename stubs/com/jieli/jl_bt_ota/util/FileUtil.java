package com.jieli.jl_bt_ota.util;

import java.io.File;

/** Part of the replacement of the chip maker's update SDK. */
public class FileUtil {
  /** Deletes a file, or a folder with what it holds. */
  public static boolean deleteFile(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteFile(child);
      }
    }
    return file.delete();
  }
}
