package com.jieli.jl_rcsp.model.device;

/** Part of the replacement of the chip maker's update SDK: what the watch told of itself. */
public class DeviceInfo {
  private final boolean mandatoryUpgrade;
  private final int expandMode;

  public DeviceInfo(boolean mandatoryUpgrade, int expandMode) {
    this.mandatoryUpgrade = mandatoryUpgrade;
    this.expandMode = expandMode;
  }

  public boolean isMandatoryUpgrade() {
    return mandatoryUpgrade;
  }

  public int getExpandMode() {
    return expandMode;
  }
}
