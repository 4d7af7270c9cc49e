package com.jieli.jl_bt_ota.model;

/** Part of the replacement of the chip maker's update SDK: the options of an update. */
public class BluetoothOption {
  private String firmwareFilePath;

  public String getFirmwareFilePath() {
    return firmwareFilePath;
  }

  public void setFirmwareFilePath(String firmwareFilePath) {
    this.firmwareFilePath = firmwareFilePath;
  }
}
