package com.ecell.bluetooth.callback;

import android.bluetooth.BluetoothDevice;

import com.ecell.bluetooth.bean.BluetoothLeDevice;

/** Part of the ECELL SDK replacement: what ECELLBluetoothManager tells its listeners. */
public interface IConnectListener {
  void onConnectState(int connectState);

  void onConnectDevice(BluetoothDevice device);

  void onScanDevice(BluetoothLeDevice device);

  /** A notification from the watch, as its bytes. */
  void onCommand_d2a(byte[] command);
}
