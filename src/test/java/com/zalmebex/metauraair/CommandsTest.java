/*
 * Checks the bytes written to the ECELL link for each Flutter command, and the shape of each reply
 * from the watch as it reaches Flutter. Before each test the watch is found, linked and answered
 * on the ECELL service, and earlier events are cleared. Each test therefore sees only its own
 * writes and events.
 */
package com.zalmebex.metauraair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.ecell.bluetooth.ECELLBluetoothManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class CommandsTest extends WatchTestBase {
  private BluetoothGatt gatt;

  @Before
  public void linkTheWatch() {
    BluetoothDevice device = watch("AA:BB:CC:DD:EE:10");
    call("startScan", map("timeout", 0));
    call("connect", map("id", device.getAddress()));
    // gatt is kept so that written can read the app's last write and reply can notify on it.
    gatt = answer(device, ECELLBluetoothManager.SERVICE, ECELLBluetoothManager.WRITE, ECELLBluetoothManager.NOTIFY);
    events.clear();
  }

  private byte[] written(String method, Object params) {
    sendData(method, params);
    // Only the most recent write is returned, so each check sees the packet of the command just
    // sent.
    return shadowOf(gatt).getLatestWrittenBytes();
  }

  private void reply(int... bytes) {
    byte[] value = new byte[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      // The ints are cast to bytes, so 200 goes out as 0xC8 and -31 as 0xE1.
      value[i] = (byte) bytes[i];
    }
    notify(gatt, ECELLBluetoothManager.SERVICE, ECELLBluetoothManager.NOTIFY, value);
  }

  @Test
  public void sendDataWritesThePacketWithTheValuesGiven() {
    assertArrayEquals(new byte[] {29}, written("getFirmwareVersion", null));
    // 8000 follows the command byte as a four-byte big-endian int: 00 00 1F 40.
    assertArrayEquals(new byte[] {4, 0, 0, 0x1F, 0x40}, written("setStepGoal", 8000));
    assertArrayEquals(new byte[] {13, 0, 0, 0, 2, '0', '6', '0', '1'},
            written("getDeviceHealthData", new ArrayList<>(List.of(2, "0601"))));
    // After the command comes an enable byte of 1, then end (7) and start (22) as four-byte ints.
    assertArrayEquals(new byte[] {23, 1, 0, 0, 0, 7, 0, 0, 0, 22},
            written("setDeviceDisturb", map("start", 22, "end", 7, "enable", true)));
    assertArrayEquals(new byte[] {15, 0, 0, 0, 50, 60, 3, 0, 0, 0, 4}, written("setAQIpack",
            map("aqi", 50, "humidity", new byte[] {60}, "windDirection", new byte[] {3}, "windSpeed", 4)));
    assertArrayEquals(new byte[] {27, 1, 2, 3}, written("BLE_COMMAND_a2d_transferData_pack", new byte[] {1, 2, 3}));

    // Only the command byte and the year are checked, since the other fields follow the clock;
    // bytes 3 and 4 hold the year big-endian.
    byte[] time = written("setDeviceTime", null);
    assertEquals(10, time[0]);
    assertEquals(Calendar.getInstance().get(Calendar.YEAR), ((time[3] & 0xFF) << 8) | (time[4] & 0xFF));

    // An unknown method throws instead of writing.
    assertThrows(IllegalStateException.class, () -> sendData("noSuchMethod", null));
  }

  @Test
  public void repliesReachFlutterInTheirShapes() {
    // Each reply is a command byte then a status byte; the replies below bring data as a list of
    // unsigned ints, raw bytes, a single int, or nothing.
    reply(1, 0);
    // 200 reaches Flutter as 200, not -56, so data bytes are read unsigned.
    reply(19, 0, 5, 200);
    reply(33, 0, 1, 2);
    reply(67, 0, 9, 8);
    // This reply brings two events, the second with command 39, which moves the later indexes up
    // by one.
    reply(37, 0);
    // The byte 0xE1 is reported as command 225.
    reply(-31, 0);
    // A nonzero status byte gives response false with no command or data.
    reply(1, 1);
    List<Map<String, Object>> received = events("receiveData");
    assertEquals(map("eventName", "receiveData", "response", true, "command", 1), received.get(0));
    assertEquals(List.of(5, 200), received.get(1).get("data"));
    assertArrayEquals(new byte[] {1, 2}, (byte[]) received.get(2).get("data"));
    assertEquals(9, received.get(3).get("data"));
    assertEquals(37, received.get(4).get("command"));
    assertEquals(39, received.get(5).get("command"));
    assertEquals(225, received.get(6).get("command"));
    assertEquals(map("eventName", "receiveData", "response", false), received.get(7));
  }

  @Test
  public void aReplyOffTheMainThreadIsDroppedOnceFlutterStopsListening() throws InterruptedException {
    // The reply arrives on another thread and reaches Flutter only when the main looper runs, so
    // cancelling the stream first means no event arrives.
    Thread sdk = new Thread(() -> reply(1, 0));
    sdk.start();
    sdk.join();
    dart.cancel(EVENT);
    idle(0);
    assertEquals(0, events.size());
  }
}
