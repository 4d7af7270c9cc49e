/*
 * Starts MainActivity under Robolectric and lets a test play both its Dart side and its watch.
 * startApp enables the shadow adapter before restart builds the activity. restart then attaches a
 * sink to the event channel that appends every event to events. Tests send calls with call or
 * sendData, run due main-looper work with idle, and play the watch with watch, answer and notify;
 * answer and notify always act on the newest BluetoothGatt opened for that device.
 */
package com.zalmebex.metauraair;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Robolectric does, plays Flutter's Dart side through the messenger and the
 * watch through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WatchTestBase {
  static final String METHOD = "flutter_ece/method";
  static final String EVENT = "flutter_ece/event";
  /**
   * Advertisement bytes given to every scanned watch; the app's scan listeners get them back
   * through ScanRecord.getBytes.
   */
  static final byte[] ADVERTISEMENT = {2, 1, 6, 5, 9, 'W', 'a', 't', 'c'};

  ActivityController<MainActivity> controller;
  BinaryMessenger dart;
  /**
   * restart does not clear this list, so it keeps events from earlier activities too, in the order
   * they arrived.
   */
  final List<Map<String, Object>> events = new ArrayList<>();
  BluetoothAdapter adapter;

  @Before
  public void startApp() {
    adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    // This must come before restart, because the manager's scanDevice returns early while the
    // adapter is off.
    shadowOf(adapter).setEnabled(true);
    restart();
  }

  @After
  public void stopApp() {
    controller.destroy();
  }

  /** Starts a new MainActivity, with the Dart side listening on the event channel. */
  void restart() {
    // setup runs onCreate, which builds the engine and lets configureFlutterEngine register the
    // channel handlers that dart reaches.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    dart = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    // An event that is not a Map fails here with ClassCastException.
    dart.listen(EVENT, event -> events.add((Map<String, Object>) event));
  }

  BinaryMessenger.Reply call(String method, Object arguments) {
    // Reply.answered stays false until the handler calls success, which may happen after this
    // returns.
    return dart.invokeMethod(METHOD, method, arguments);
  }

  void sendData(String method, Object params) {
    call("sendData", map("method", method, "params", params));
  }

  static HashMap<String, Object> map(Object... keysAndValues) {
    HashMap<String, Object> map = new HashMap<>();
    // Reads the arguments as key-value pairs: map("a", 1, "b", 2) gives {a=1, b=2}. An odd count
    // throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  /** The events of that name that reached Flutter, in order. */
  List<Map<String, Object>> events(String eventName) {
    List<Map<String, Object>> found = new ArrayList<>();
    for (Map<String, Object> event : events) {
      if (eventName.equals(event.get("eventName"))) {
        found.add(event);
      }
    }
    return found;
  }

  static void idle(long millis) {
    // Runs every main-looper task that falls due within millis, delayed ones included.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** A watch advertising at that address; a scan finds it from now on. */
  BluetoothDevice watch(String address) {
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(adapter.getBluetoothLeScanner())
            .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(ADVERTISEMENT), -60, 0));
    return device;
  }

  /** The watch's newest link. */
  static BluetoothGatt gatt(BluetoothDevice device) {
    List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
    // Each connect opens a new link, so the last one is the current link; for a device the app
    // never connected, the list is empty and this throws IndexOutOfBoundsException.
    return gatts.get(gatts.size() - 1);
  }

  /** The watch answers its newest link with a service that has a write and a notify characteristic. */
  static BluetoothGatt answer(BluetoothDevice device, UUID service, UUID write, UUID notify) {
    BluetoothGatt gatt = gatt(device);
    BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    gattService.addCharacteristic(new BluetoothGattCharacteristic(write,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    // The notify characteristic has no client configuration descriptor, so the manager enables
    // notification but writes no descriptor.
    gattService.addCharacteristic(new BluetoothGattCharacteristic(notify,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
    // The service is added before the connection is reported, since the app's connected handler
    // starts service discovery at once.
    shadowOf(gatt).addDiscoverableService(gattService);
    // Gives the gatt callback a connected state; the manager answers by saving the address,
    // reporting state 2 and discovering services.
    shadowOf(gatt).notifyConnection(device.getAddress());
    return gatt;
  }

  /** The watch notifies on the link. */
  static void notify(BluetoothGatt gatt, UUID service, UUID notify, byte... value) {
    BluetoothGattCharacteristic characteristic = gatt.getService(service).getCharacteristic(notify);
    characteristic.setValue(value);
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
  }
}
