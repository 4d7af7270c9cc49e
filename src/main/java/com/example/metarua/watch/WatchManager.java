/*
 * Updates a watch's resource files from a zip. The zip is unpacked beside itself, and every plain
 * file at the top level that is not a .ufw is written over BluetoothHelper's link in name order,
 * each after the one before finishes. The first .ufw found is then handed on so that firmware can
 * follow. send carries the chain by calling itself from each Transfer's onDone. The watch must
 * already have reported its state on the link before anything starts.
 */
package com.example.metarua.watch;

import com.example.metarua.AppUtil;
import com.example.metarua.BluetoothHelper;
import com.jieli.jl_fatfs.utils.ZipUtil;
import com.jieli.jl_rcsp.interfaces.watch.OnUpdateResourceCallback;
import com.jieli.jl_rcsp.model.device.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Updates the watch's resources over BluetoothHelper's link. */
public class WatchManager {
  private static WatchManager instance;

  public static synchronized WatchManager getInstance() {
    if (instance == null) {
      instance = new WatchManager();
    }
    return instance;
  }

  /** What the connected watch told, null while none has. */
  public DeviceInfo getDeviceInfo() {
    return BluetoothHelper.getInstance().getDeviceInfo();
  }

  /**
   * Unpacks the zip into a folder beside it ("res.zip" into "res") and writes each resource file
   * to the watch. A .ufw in it is not a resource: onStop hands its path on, to be flashed next.
   */
  public void updateWatchResource(String zipPath, OnUpdateResourceCallback callback) {
    if (getDeviceInfo() == null) {
      callback.onError(4114, "Device not Connected.");
      return;
    }
    // A path that does not end in .zip still loses its last four characters.
    String folder = zipPath.substring(0, zipPath.length() - ".zip".length());
    try {
      ZipUtil.unZipFolder(zipPath, folder);
    } catch (IOException e) {
      callback.onError(4097, e.toString());
      return;
    }
    // Only top-level files are listed, so resources inside subfolders of the zip are not sent.
    File[] files = new File(folder).listFiles();
    // Sorting by path fixes the order, so a.res goes before b.res.
    Arrays.sort(files);
    List<File> resources = new ArrayList<>();
    for (File file : files) {
      if (file.isFile() && !file.getName().endsWith(".ufw")) {
        resources.add(file);
      }
    }
    callback.onStart(zipPath, resources.size());
    // The .ufw is looked for in the unsorted folder listing; with none, onStop gets null.
    send(resources, 0, AppUtil.obtainUpdateFilePath(folder, ".ufw"), callback);
  }

  private void send(List<File> resources, int index, String firmware, OnUpdateResourceCallback callback) {
    // A zip with no resources reaches this at once, so onStop follows straight after
    // onStart(zipPath, 0).
    if (index == resources.size()) {
      callback.onStop(firmware);
      return;
    }
    String path = resources.get(index).getPath();
    // The next file is sent from onDone, after BluetoothHelper has cleared the finished transfer,
    // so each file gets its own Transfer.
    BluetoothHelper.getInstance().sendFile(resources.get(index), new BluetoothHelper.Transfer() {
      @Override
      public void onProgress(float percent) {
        callback.onProgress(index, path, percent);
      }

      @Override
      public void onDone() {
        send(resources, index + 1, firmware, callback);
      }

      @Override
      public void onError(String message) {
        // An error ends the chain: no later file is sent and onStop never comes.
        callback.onError(4113, message);
      }
    });
  }
}
