package com.ecell.bluetooth.bean;

import android.bluetooth.BluetoothDevice;

/** Part of the ECELL SDK replacement: a scanned watch with its signal and advertisement bytes. */
public class BluetoothLeDevice {
  private final BluetoothDevice device;
  private final int rssi;
  private final byte[] scanRecord;

  public BluetoothLeDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
    this.device = device;
    this.rssi = rssi;
    this.scanRecord = scanRecord;
  }

  public BluetoothDevice getDevice() {
    return device;
  }

  public int getRssi() {
    return rssi;
  }

  public byte[] getScanRecord() {
    return scanRecord;
  }
}
