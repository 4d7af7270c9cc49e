package com.jieli.jl_bt_ota.model.response;

/** Part of the replacement of the chip maker's update SDK: what the watch told of its update. */
public class TargetInfoResponse {
  private final boolean supportDoubleBackup;

  public TargetInfoResponse(boolean supportDoubleBackup) {
    this.supportDoubleBackup = supportDoubleBackup;
  }

  public boolean isSupportDoubleBackup() {
    return supportDoubleBackup;
  }
}
