/*
 * Base for listeners of scan results: a subclass overrides onBtDiscovery to hear each device
 * found, with its parsed advertisement.
 */
package com.example.metarua;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth_connect.bean.ble.BleScanMessage;

/** Hears the update link's events; each does nothing unless overridden. */
public abstract class BluetoothEventListener {
  public void onBtDiscovery(BluetoothDevice device, BleScanMessage bleScanMessage) {
  }
}
