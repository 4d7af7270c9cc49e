package com.ecell.bluetooth.command;

import android.content.Context;

import java.util.Arrays;

/**
 * Part of the ECELL SDK replacement; the watch's own wire format can't be had, so this is a
 * stand-in rule. A reply is a type byte, a status byte (0 for success) and a payload. The
 * listener gets the payload as one byte[] for type 33, and as its bytes read unsigned (Integer)
 * for every other type.
 */
public class BluetoothReceiveManager {
  private static final BluetoothReceiveManager instance = new BluetoothReceiveManager();

  public static BluetoothReceiveManager getInstance() {
    return instance;
  }

  public void d2a_command_Parse(Context context, byte[] command, IReceiveListener listener) {
    byte[] payload = Arrays.copyOfRange(command, 2, command.length);
    Object[] data;
    if (command[0] == 33) {
      data = new Object[] {payload};
    } else {
      data = new Object[payload.length];
      for (int i = 0; i < payload.length; i++) {
        data[i] = payload[i] & 0xFF;
      }
    }
    listener.onReceive(command[0], command[1] == 0, data);
  }
}
