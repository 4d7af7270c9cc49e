package com.ecell.bluetooth.command;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the ECELL SDK replacement; the watch's own wire format can't be had, so this is a
 * stand-in rule. A packet is one command byte, the builder's place in COMMANDS counted from 1,
 * followed by its arguments in the order given, each encoded by pack's one rule: an Integer as 4
 * bytes big-endian, a Long as 8, a Double as the 8 bytes of its bits, a Byte as 1 byte, a Boolean
 * as 1 byte (1 or 0), a byte[] and a String's UTF-8 bytes as they are, a list's elements in
 * order, a map's values in the order of its sorted keys; a null adds nothing.
 */
public class BluetoothSendManager {
  static final List<String> COMMANDS = Arrays.asList(
          "setSystemData", "setPersonalInfo", "setAlarmClock", "setStepGoal",
          "getDeviceConfiguration", "setFactoryReset", "setTakePhotoState",
          "setDeviceAutoHeartMonitor", "setDeviceAlertMode", "setDeviceTime", "setFindDevice",
          "setFirmwareUpdateStart", "getDeviceHealthData", "getDeviceRealData",
          "BLE_COMMAND_a2d_AQI_pack", "setDeviceMeteorological", "setDeviceDrinkWaterReminder",
          "setDeviceSendentaryReminder", "setDeviceGesture", "setSystemUserCommandLanguageCode",
          "setDeviceWeatherData", "setDeviceUnit", "setDeviceDisturb", "setCustomizeCommandData",
          "BLE_COMMAND_a2d_setsleeptime_pack", "BLE_COMMAND_a2d_getOxygen_pack",
          "BLE_COMMAND_a2d_transferData_pack", "BLE_COMMAND_a2d_synMotionSetting_pack",
          "getFirmwareVersion", "setBindDevice", "BLE_COMMAND_a2d_setUnBindDevice_pack");

  /** The phone's settings when called: 24-hour clock, and its language. */
  public static byte[] setSystemData(Context context) {
    return pack("setSystemData", DateFormat.is24HourFormat(context), Locale.getDefault().getLanguage());
  }

  public static byte[] setPersonalInfo(Context context, Map<String, Object> info) {
    return pack("setPersonalInfo", info);
  }

  public static byte[] setAlarmClock(List<?> alarms) {
    return pack("setAlarmClock", alarms);
  }

  public static byte[] setStepGoal(int steps) {
    return pack("setStepGoal", steps);
  }

  public static byte[] getDeviceConfiguration() {
    return pack("getDeviceConfiguration");
  }

  public static byte[] setFactoryReset() {
    return pack("setFactoryReset");
  }

  public static byte[] setTakePhotoState(int state) {
    return pack("setTakePhotoState", state);
  }

  public static byte[] setDeviceAutoHeartMonitor(Map<String, Object> monitor) {
    return pack("setDeviceAutoHeartMonitor", monitor);
  }

  public static byte[] setDeviceAlertMode(int mode) {
    return pack("setDeviceAlertMode", mode);
  }

  /** The phone's clock when called: year, month (1 to 12), day, hour, minute, second. */
  public static byte[] setDeviceTime() {
    Calendar now = Calendar.getInstance();
    return pack("setDeviceTime", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
            now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
            now.get(Calendar.SECOND));
  }

  public static byte[] setFindDevice() {
    return pack("setFindDevice");
  }

  public static byte[] setFirmwareUpdateStart() {
    return pack("setFirmwareUpdateStart");
  }

  public static byte[] getDeviceHealthData(int type, String date) {
    return pack("getDeviceHealthData", type, date);
  }

  public static byte[] getDeviceRealData(int type) {
    return pack("getDeviceRealData", type);
  }

  public static byte[] BLE_COMMAND_a2d_AQI_pack(int aqi, byte humidity, byte windDirection, int windSpeed) {
    return pack("BLE_COMMAND_a2d_AQI_pack", aqi, humidity, windDirection, windSpeed);
  }

  public static byte[] setDeviceMeteorological(int first, int second, int third) {
    return pack("setDeviceMeteorological", first, second, third);
  }

  public static byte[] setDeviceDrinkWaterReminder(Map<String, Object> reminder) {
    return pack("setDeviceDrinkWaterReminder", reminder);
  }

  public static byte[] setDeviceSendentaryReminder(Map<String, Object> reminder) {
    return pack("setDeviceSendentaryReminder", reminder);
  }

  public static byte[] setDeviceGesture(int gesture, boolean first, boolean second) {
    return pack("setDeviceGesture", gesture, first, second);
  }

  public static byte[] setSystemUserCommandLanguageCode(int language, boolean hour) {
    return pack("setSystemUserCommandLanguageCode", language, hour);
  }

  public static byte[] setDeviceWeatherData(Map<String, Object> weather) {
    return pack("setDeviceWeatherData", weather);
  }

  public static byte[] setDeviceUnit(int first, int second) {
    return pack("setDeviceUnit", first, second);
  }

  public static byte[] setDeviceDisturb(Map<String, Object> disturb) {
    return pack("setDeviceDisturb", disturb);
  }

  public static byte[] setCustomizeCommandData(int first, int second, byte[] data) {
    return pack("setCustomizeCommandData", first, second, data);
  }

  public static byte[] BLE_COMMAND_a2d_setsleeptime_pack(int a, int b, int c, int d, int e, int f) {
    return pack("BLE_COMMAND_a2d_setsleeptime_pack", a, b, c, d, e, f);
  }

  public static byte[] BLE_COMMAND_a2d_getOxygen_pack(int state) {
    return pack("BLE_COMMAND_a2d_getOxygen_pack", state);
  }

  public static byte[] BLE_COMMAND_a2d_transferData_pack(byte[] data) {
    return pack("BLE_COMMAND_a2d_transferData_pack", data);
  }

  public static byte[] BLE_COMMAND_a2d_synMotionSetting_pack(int a, int b, int c, int d) {
    return pack("BLE_COMMAND_a2d_synMotionSetting_pack", a, b, c, d);
  }

  public static byte[] getFirmwareVersion() {
    return pack("getFirmwareVersion");
  }

  public static byte[] setBindDevice() {
    return pack("setBindDevice");
  }

  public static byte[] BLE_COMMAND_a2d_setUnBindDevice_pack() {
    return pack("BLE_COMMAND_a2d_setUnBindDevice_pack");
  }

  private static byte[] pack(String command, Object... arguments) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeByte(COMMANDS.indexOf(command) + 1);
      encode(out, Arrays.asList(arguments));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return bytes.toByteArray();
  }

  private static void encode(DataOutputStream out, Object value) throws IOException {
    if (value instanceof Integer) {
      out.writeInt((Integer) value);
    } else if (value instanceof Long) {
      out.writeLong((Long) value);
    } else if (value instanceof Double) {
      out.writeDouble((Double) value);
    } else if (value instanceof Byte) {
      out.writeByte((Byte) value);
    } else if (value instanceof Boolean) {
      out.writeBoolean((Boolean) value);
    } else if (value instanceof byte[]) {
      out.write((byte[]) value);
    } else if (value instanceof String) {
      out.write(((String) value).getBytes("UTF-8"));
    } else if (value instanceof List) {
      for (Object element : (List<?>) value) {
        encode(out, element);
      }
    } else if (value instanceof Map) {
      encode(out, new ArrayList<>(new TreeMap<>((Map<?, ?>) value).values()));
    }
  }
}
