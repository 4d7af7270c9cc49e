package com.jieli.jl_bt_ota.interfaces;

import android.bluetooth.BluetoothDevice;

/** Part of the replacement of the chip maker's update SDK: a link's connection events. */
public interface BtEventCallback {
  void onConnection(BluetoothDevice device, int status);
}
