package com.jieli.bluetooth_connect.bean.ble;

/** Part of the replacement of the chip maker's update SDK: the advertisement a discovery carries. */
public class BleScanMessage {
}
