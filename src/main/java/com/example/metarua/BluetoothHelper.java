/*
 * Keeps one GATT link to a watch for OTAManager and WatchManager, and pushes files over it one
 * block at a time. connectDevice opens the link. Once it is connected, services are discovered and
 * notifications are turned on for NOTIFY. The first notification fills deviceInfo and targetInfo
 * and runs the onReady hook. sendFile reads the whole file into memory, and writeNext sends it in
 * 20-byte blocks; each block is started from the onCharacteristicWrite of the one before. Progress
 * goes to a Transfer that is cleared when the file ends or fails. A file sent before the service
 * is discovered fails at once.
 */
package com.example.metarua;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;
import com.jieli.jl_rcsp.model.device.DeviceInfo;
import com.zalmebex.metauraair.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

/**
 * The update's own GATT link to the watch, beside the ECELL one. The watch serves the update on
 * SERVICE: files are written to WRITE in blocks, each after the last was written. Its first
 * notification on NOTIFY once the link is up tells its state in three bytes: 1 when it is in
 * mandatory-upgrade mode, its expand mode, and 1 when it has a double backup.
 */
public class BluetoothHelper {
  public static final UUID SERVICE = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
  public static final UUID WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
  public static final UUID NOTIFY = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
  /**
   * The standard Client Characteristic Configuration descriptor, written to ask the watch to send
   * notifications.
   */
  private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  // The default ATT MTU of 23 bytes, less its 3-byte header.
  private static final int BLOCK = 20;

  /**
   * Shared by OTAManager and WatchManager, so both write over the same link and read the same
   * watch state.
   */
  private static BluetoothHelper instance;
  /**
   * The current link, replaced by each connectDevice; callbacks compare against it to ignore older
   * links.
   */
  private BluetoothGatt gatt;
  /**
   * Mirrors the last connection-state callback and is read only through getConnectionStatus.
   */
  private int state = BluetoothProfile.STATE_DISCONNECTED;
  private DeviceInfo deviceInfo;
  private TargetInfoResponse targetInfo;
  /**
   * Cleared before it runs, so it fires for one notification only.
   */
  private Runnable onReady;
  /**
   * sending holds the whole file and sent counts the bytes already handed to a write; transfer is
   * non-null only while a file is going.
   */
  private byte[] sending;
  private int sent;
  private Transfer transfer;

  /** How a file given to sendFile goes. */
  public interface Transfer {
    void onProgress(float percent);

    void onDone();

    void onError(String message);
  }

  public static synchronized BluetoothHelper getInstance() {
    if (instance == null) {
      instance = new BluetoothHelper();
    }
    return instance;
  }

  public void connectDevice(BluetoothDevice device) {
    // The earlier link is closed first, so at most one link stays open.
    if (gatt != null) {
      gatt.close();
    }
    // Cleared so that the new link reports no watch state until its own first notification.
    deviceInfo = null;
    targetInfo = null;
    state = BluetoothProfile.STATE_CONNECTING;
    // autoConnect is false, so Android connects directly rather than waiting in the background for
    // the device.
    gatt = device.connectGatt(MainActivity.getMain(), false, callback);
  }

  public int getConnectionStatus(BluetoothDevice device) {
    // Only the device this link was opened to gets the live state. Any other device reads as
    // disconnected, as every device does before the first connectDevice.
    boolean linked = gatt != null && gatt.getDevice().getAddress().equals(device.getAddress());
    return linked ? state : BluetoothProfile.STATE_DISCONNECTED;
  }

  /** What the watch on the link told, null while it has told nothing. */
  public DeviceInfo getDeviceInfo() {
    return deviceInfo;
  }

  public TargetInfoResponse getTargetInfo() {
    return targetInfo;
  }

  public String getAddress() {
    return gatt == null ? null : gatt.getDevice().getAddress();
  }

  /** Runs once, when the watch on the next link has told its state. */
  public void setOnReady(Runnable onReady) {
    this.onReady = onReady;
  }

  public void sendFile(File file, Transfer transfer) {
    try {
      // The whole file is read at once; a read error goes straight to onError and nothing is
      // written.
      sending = Files.readAllBytes(file.toPath());
    } catch (IOException e) {
      transfer.onError(e.toString());
      return;
    }
    // Starting at 0 means an empty file finishes at once with onDone and no write.
    sent = 0;
    this.transfer = transfer;
    writeNext();
  }

  private void writeNext() {
    // transfer is cleared before onDone, so a callback that starts the next file, as WatchManager
    // does, keeps its own transfer.
    if (sent == sending.length) {
      Transfer done = transfer;
      transfer = null;
      done.onDone();
      return;
    }
    // The service is looked up for every block, so a link dropped partway through fails the
    // transfer here.
    BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE);
    if (service == null) {
      fail("Device not Connected.");
      return;
    }
    BluetoothGattCharacteristic characteristic = service.getCharacteristic(WRITE);
    // Blocks are 20 bytes except the last: a 50-byte file goes as 20, 20 and 10, with sent moving
    // 0, 20, 40, 50.
    int end = Math.min(sent + BLOCK, sending.length);
    characteristic.setValue(Arrays.copyOfRange(sending, sent, end));
    // sent moves forward before the write, so onCharacteristicWrite reports progress that includes
    // the block just written.
    sent = end;
    // A false return means the write was never queued, so no callback will come to carry the file
    // on.
    if (!gatt.writeCharacteristic(characteristic)) {
      fail("Write refused.");
    }
  }

  /**
   * transfer is cleared first, so a failure is reported once and later callbacks for this file
   * find no transfer.
   */
  private void fail(String message) {
    Transfer failed = transfer;
    transfer = null;
    if (failed != null) {
      failed.onError(message);
    }
  }

  /**
   * A state change starts discovery, discovery turns notifications on, each finished write starts
   * the next block, and the first notification records the watch's state.
   */
  private final BluetoothGattCallback callback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
      // Events from a link that connectDevice has already replaced are dropped.
      if (g != gatt) {
        return;
      }
      state = newState;
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        g.discoverServices();
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        // A lost link forgets the watch's state and fails any file still going, so getDeviceInfo
        // reads null until the next link answers.
        deviceInfo = null;
        targetInfo = null;
        fail("Link lost.");
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
      BluetoothGattService service = g.getService(SERVICE);
      // A watch without the service or NOTIFY never gets notifications turned on, so onReady never
      // runs for it.
      BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY);
      if (notify == null) {
        return;
      }
      // This only routes notifications to this callback; the descriptor write below is what asks
      // the watch to send them.
      g.setCharacteristicNotification(notify, true);
      BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG);
      if (config != null) {
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        g.writeDescriptor(config);
      }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
      // Write callbacks that arrive with no transfer, such as after a failure, are ignored.
      if (g != gatt || transfer == null) {
        return;
      }
      if (status != BluetoothGatt.GATT_SUCCESS) {
        fail("Write failed.");
        return;
      }
      // Progress is the percent of bytes sent: after the first 20-byte block of a 50-byte file it
      // is 100 * 20 / 50 = 40.
      transfer.onProgress(100f * sent / sending.length);
      writeNext();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
      // Only the first notification on each link is read as the watch's state; later ones are
      // ignored until a disconnect or connectDevice clears deviceInfo.
      if (g != gatt || deviceInfo != null) {
        return;
      }
      byte[] value = c.getValue();
      // Only a value of exactly 1 counts as true, so a byte of 2 or -1 reads as false.
      deviceInfo = new DeviceInfo(value[0] == 1, value[1]);
      targetInfo = new TargetInfoResponse(value[2] == 1);
      // The hook is taken and cleared before it runs, so a hook that sets a new one keeps it for
      // the next link.
      Runnable ready = onReady;
      onReady = null;
      if (ready != null) {
        ready.run();
      }
    }
  };
}
