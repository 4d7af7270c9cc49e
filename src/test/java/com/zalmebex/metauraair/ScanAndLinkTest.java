/*
 * Checks scanning and linking as Flutter sees them. It covers scan results and their fields,
 * time-outs that stop a scan and tell Flutter once, stopScan, and a disabled adapter. It also
 * covers connection states through connect and autoConnectDevice, the state 5 sent when a connect
 * gets no answer, an MTU change and disconnecting.
 */
package com.zalmebex.metauraair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import com.ecell.bluetooth.ECELLBluetoothManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ScanAndLinkTest extends WatchTestBase {
  static final String ADDRESS = "AA:BB:CC:DD:EE:10";

  /**
   * Counts the scans the shadow scanner still has running; it is 0 once a scan is stopped.
   */
  private int activeScans() {
    return shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size();
  }

  /**
   * The state of each connectState event, in order.
   */
  private List<Object> states() {
    List<Object> states = new ArrayList<>();
    for (Map<String, Object> event : events("connectState")) {
      states.add(event.get("state"));
    }
    return states;
  }

  @Test
  public void startScanReportsWatchesAndStopsAfterItsTimeout() {
    watch(ADDRESS);
    assertTrue(call("startScan", map("timeout", 1000)).answered);
    // The result carries the device address as both id and macAddress, with its signal strength
    // and the raw advertisement.
    Map<String, Object> result = events("ECEScanResult").get(0);
    assertEquals(ADDRESS, result.get("id"));
    assertEquals(ADDRESS, result.get("macAddress"));
    assertEquals(-60, result.get("rssi"));
    assertArrayEquals(ADVERTISEMENT, (byte[]) result.get("scanRecord"));

    // A scan started again within the time-out is stopped once, a full time-out later.
    idle(600);
    // The restart comes at 600 ms, so the stop falls at 1600 ms: the scan is still running at 1200
    // ms and stopped by 1600 ms.
    call("startScan", map("timeout", 1000));
    idle(600);
    assertEquals(1, activeScans());
    idle(400);
    assertEquals(0, activeScans());
    idle(5000);
    // Only one scanTimeout reaches Flutter, though two scans were started.
    assertEquals(1, events("scanTimeout").size());

    // A time-out of 0 never stops the scan: it still runs after 60 s and no new scanTimeout comes.
    call("startScan", map("timeout", 0));
    idle(60000);
    assertEquals(1, activeScans());
    assertEquals(1, events("scanTimeout").size());
  }

  @Test
  public void stopScanStopsItAndBluetoothOffScansNothing() {
    watch(ADDRESS);
    call("startScan", map("timeout", 0));
    call("stopScan", null);
    assertEquals(0, activeScans());

    // With the adapter off, startScan reports nothing, so the count stays at the one result from
    // before.
    shadowOf(adapter).setEnabled(false);
    call("startScan", map("timeout", 0));
    call("stopScan", null);
    assertEquals(1, events("ECEScanResult").size());
  }

  @Test
  public void connectReportsTheLinkAndTimesOutWithState5() throws Exception {
    // An address never seen in a scan gives no event at all.
    call("connect", map("id", "00:11:22:33:44:55"));
    assertEquals(0, events.size());

    BluetoothDevice device = watch(ADDRESS);
    call("startScan", map("timeout", 0));
    call("connect", map("id", ADDRESS));
    BluetoothGatt gatt = gatt(device);
    // The connection and then the loss give three states in order.
    shadowOf(gatt).notifyConnection(ADDRESS);
    shadowOf(gatt).notifyDisconnection(ADDRESS);
    assertEquals(List.of(ECELLBluetoothManager.STATE_CONNECTING, ECELLBluetoothManager.STATE_CONNECTED,
            ECELLBluetoothManager.STATE_DISCONNECTED), states());

    // No state within 12 s: Flutter gets state 5.
    call("connect", map("id", ADDRESS));
    // The test waits 12.5 s of real time, then idles the looper so the state reaches Flutter.
    Thread.sleep(12500);
    idle(0);
    assertEquals(5, states().get(states().size() - 1));
  }

  @Test
  public void autoConnectDisconnectAndChangeMtuDriveTheLink() {
    BluetoothDevice device = watch(ADDRESS);
    // With no earlier link, autoConnectDevice does nothing.
    call("autoConnectDevice", null);
    assertEquals(0, events.size());

    call("startScan", map("timeout", 0));
    call("connect", map("id", ADDRESS));
    shadowOf(gatt(device)).notifyConnection(ADDRESS);
    // The link made here is the one autoConnectDevice reconnects to after the fresh start.
    controller.destroy();
    restart();
    events.clear();

    call("autoConnectDevice", null);
    BluetoothGatt gatt = gatt(device);
    // Two gatts: the first link and the one autoConnectDevice opened.
    assertEquals(2, shadowOf(device).getBluetoothGatts().size());
    shadowOf(gatt).notifyConnection(ADDRESS);
    assertEquals(List.of(ECELLBluetoothManager.STATE_CONNECTING, ECELLBluetoothManager.STATE_CONNECTED), states());

    int[] mtu = new int[1];
    // The callback is swapped to catch onMtuChanged, which shows that changeMtu asked for 185.
    shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
      @Override
      public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
        mtu[0] = newMtu;
      }
    });
    sendData("changeMtu", 185);
    assertEquals(185, mtu[0]);

    call("disConnectDevice", null);
    // Disconnecting closes the gatt and adds the third state.
    assertTrue(shadowOf(gatt).isClosed());
    assertEquals(ECELLBluetoothManager.STATE_DISCONNECTED, states().get(2));
  }
}
