package com.ecell.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.ecell.bluetooth.bean.BluetoothLeDevice;
import com.ecell.bluetooth.callback.IConnectListener;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replacement for the watch maker's ECELL SDK, which no registry serves: scanning, the watch's
 * link and its command packets over Android's own Bluetooth LE API, with only what the app calls.
 *
 * States given to IConnectListener.onConnectState (the app keeps 0 for "no reply yet" and 5 for
 * its own time-out): 1 connecting, 2 connected, 3 disconnected.
 *
 * The watch serves SERVICE; the app writes its command packets to WRITE and hears the watch's
 * replies as notifications of NOTIFY.
 */
public class ECELLBluetoothManager {
  public static final int STATE_CONNECTING = 1;
  public static final int STATE_CONNECTED = 2;
  public static final int STATE_DISCONNECTED = 3;
  public static final UUID SERVICE = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
  public static final UUID WRITE = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb");
  public static final UUID NOTIFY = UUID.fromString("0000fee2-0000-1000-8000-00805f9b34fb");
  static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  private static final String PREFS = "ecell_bluetooth";
  private static final String LAST_ADDRESS = "last_address";

  private static ECELLBluetoothManager instance;
  private final List<IConnectListener> listeners = new CopyOnWriteArrayList<>();
  private Context context;
  private BluetoothGatt gatt;

  public static synchronized ECELLBluetoothManager getInstance() {
    if (instance == null) {
      instance = new ECELLBluetoothManager();
    }
    return instance;
  }

  public void init(Context context) {
    this.context = context.getApplicationContext();
  }

  public void registerListener(IConnectListener listener) {
    listeners.add(listener);
  }

  public void unregisterListener(IConnectListener listener) {
    listeners.remove(listener);
  }

  /** Starts (again) or stops the scan; with Bluetooth off or no scanner it does nothing. */
  public void scanDevice(boolean start) {
    BluetoothAdapter adapter = getAdapter();
    BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    if (scanner == null) {
      return;
    }
    scanner.stopScan(scanCallback);
    if (start) {
      scanner.startScan(null, new ScanSettings.Builder().build(), scanCallback);
    }
  }

  public void connect(BluetoothDevice device) {
    if (gatt != null) {
      gatt.close();
    }
    gatt = device.connectGatt(context, false, gattCallback);
    connectState(STATE_CONNECTING);
  }

  public void disConnectDevice() {
    if (gatt == null) {
      return;
    }
    BluetoothGatt closing = gatt;
    gatt = null;
    closing.disconnect();
    closing.close();
    connectState(STATE_DISCONNECTED);
  }

  /** Connects again to the last watch that was connected, if there is one. */
  public void autoConnectDevice() {
    String address = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(LAST_ADDRESS, null);
    BluetoothAdapter adapter = getAdapter();
    if (address != null && adapter != null) {
      connect(adapter.getRemoteDevice(address));
    }
  }

  public void changeMtu(int mtu) {
    if (gatt != null) {
      gatt.requestMtu(mtu);
    }
  }

  /** Writes a command packet to the watch. */
  public void sendCommandA2D(byte[] command) {
    BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE);
    if (service == null) {
      return;
    }
    BluetoothGattCharacteristic characteristic = service.getCharacteristic(WRITE);
    characteristic.setValue(command);
    gatt.writeCharacteristic(characteristic);
  }

  private BluetoothAdapter getAdapter() {
    return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
  }

  private void connectState(int state) {
    for (IConnectListener listener : listeners) {
      listener.onConnectState(state);
    }
  }

  private final ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      byte[] scanRecord = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
      for (IConnectListener listener : listeners) {
        listener.onScanDevice(new BluetoothLeDevice(result.getDevice(), result.getRssi(), scanRecord));
      }
    }
  };

  private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
      // A link that was closed or replaced tells nothing more.
      if (g != gatt) {
        return;
      }
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(LAST_ADDRESS, g.getDevice().getAddress()).apply();
        connectState(STATE_CONNECTED);
        for (IConnectListener listener : listeners) {
          listener.onConnectDevice(g.getDevice());
        }
        g.discoverServices();
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        connectState(STATE_DISCONNECTED);
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
      BluetoothGattService service = g.getService(SERVICE);
      BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY);
      if (notify == null) {
        return;
      }
      g.setCharacteristicNotification(notify, true);
      BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG);
      if (config != null) {
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        g.writeDescriptor(config);
      }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
      for (IConnectListener listener : listeners) {
        listener.onCommand_d2a(characteristic.getValue());
      }
    }
  };
}
