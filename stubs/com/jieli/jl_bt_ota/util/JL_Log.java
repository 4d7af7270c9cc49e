package com.jieli.jl_bt_ota.util;

import android.util.Log;

/** Part of the replacement of the chip maker's update SDK: its log, on android.util.Log. */
public class JL_Log {
  public static void i(String tag, String message) {
    Log.i(tag, message);
  }

  public static void e(String tag, String message) {
    Log.e(tag, message);
  }
}
