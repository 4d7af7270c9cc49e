/*
 * Starts a firmware update and reports it through IUpgradeCallback. startOTA checks the file and
 * the watch's state. It then either sends the file over BluetoothHelper at once or, when the watch
 * has no double backup, leaves the send as BluetoothHelper's onReady hook and asks the caller to
 * reconnect. The ota flag is true from the start until the file is done or fails.
 */
package com.example.metarua;

import android.content.Context;

import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOption;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;

import java.io.File;

/** Updates the watch's firmware over BluetoothHelper's link. */
public class OTAManager {
  private final BluetoothOption bluetoothOption = new BluetoothOption();
  private boolean ota;

  public OTAManager(Context context, String path) {
    // Only the path is kept, in bluetoothOption.
    bluetoothOption.setFirmwareFilePath(path);
  }

  public BluetoothOption getBluetoothOption() {
    return bluetoothOption;
  }

  public TargetInfoResponse getDeviceInfo() {
    return BluetoothHelper.getInstance().getTargetInfo();
  }

  public boolean isOTA() {
    return ota;
  }

  /**
   * Writes the firmware file to the watch. A watch without double backup restarts first, and the
   * update goes on once it is connected again.
   */
  public void startOTA(IUpgradeCallback callback) {
    BluetoothHelper helper = BluetoothHelper.getInstance();
    File file = new File(bluetoothOption.getFirmwareFilePath());
    if (!file.isFile()) {
      callback.onError(new BaseError(4097, "Ota File is not found."));
      return;
    }
    // Without target info the watch has not sent its state on this link yet, so nothing starts and
    // ota stays false.
    if (helper.getTargetInfo() == null) {
      callback.onError(new BaseError(4114, "Device not Connected."));
      return;
    }
    ota = true;
    callback.onStartOTA();
    if (helper.getTargetInfo().isSupportDoubleBackup()) {
      send(file, callback);
    } else {
      // The send waits as the onReady hook and runs when a new link's first notification arrives.
      helper.setOnReady(() -> send(file, callback));
      callback.onNeedReconnect(helper.getAddress(), false);
    }
  }

  private void send(File file, IUpgradeCallback callback) {
    BluetoothHelper.getInstance().sendFile(file, new BluetoothHelper.Transfer() {
      @Override
      public void onProgress(float percent) {
        // The first argument is always 0, because the whole update is one file.
        callback.onProgress(0, percent);
      }

      @Override
      public void onDone() {
        ota = false;
        callback.onStopOTA();
      }

      @Override
      public void onError(String message) {
        ota = false;
        callback.onError(new BaseError(4113, message));
      }
    });
  }
}
