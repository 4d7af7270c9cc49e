package com.jieli.jl_rcsp.interfaces.watch;

/** Part of the replacement of the chip maker's update SDK: how a watch-resource update goes. */
public interface OnUpdateResourceCallback {
  void onStart(String filePath, int total);

  void onProgress(int index, String filePath, float progress);

  /** destFile is a firmware file to flash next, or null when nothing is left. */
  void onStop(String destFile);

  void onError(int code, String message);
}
