package com.ecell.bluetooth.command;

/** Part of the ECELL SDK replacement: a reply parsed by BluetoothReceiveManager. */
public interface IReceiveListener {
  void onReceive(byte type, boolean response, Object[] data);
}
