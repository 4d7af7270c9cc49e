/*
 * Checks the jlOTA command from Flutter end to end. The ECELL link is dropped, an update link to
 * the same watch opens, the watch answers with its three state bytes, and the firmware or the
 * zip's resources are written to it. Each test links the watch first, and update and answerUpdate
 * play the watch's side. written records every byte the app writes to the update link so it can be
 * compared with the files. Logs, progress events and scan state are checked for firmware, a
 * restart without double backup, mandatory mode, resource zips, retries and missing input.
 */
package com.zalmebex.metauraair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import com.ecell.bluetooth.ECELLBluetoothManager;
import com.example.metarua.BluetoothHelper;
import com.example.metarua.OtaState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateTest extends WatchTestBase {
  static final String ADDRESS = "AA:BB:CC:DD:EE:10";
  /**
   * Each content is different, so a write in the wrong order or from the wrong file fails the byte
   * comparison.
   */
  static final byte[] FIRMWARE = bytes(50, 1);
  static final byte[] RESOURCE_A = bytes(30, 2);
  static final byte[] RESOURCE_B = bytes(10, 3);

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private BluetoothDevice device;
  private ByteArrayOutputStream written;

  @Before
  public void linkTheWatch() {
    device = watch(ADDRESS);
    call("startScan", map("timeout", 0));
    call("connect", map("id", ADDRESS));
    answer(device, ECELLBluetoothManager.SERVICE, ECELLBluetoothManager.WRITE, ECELLBluetoothManager.NOTIFY);
    events.clear();
  }

  /**
   * Byte i is seed * 31 + i cut to a byte, so seed 2 starts at 62 and seed 3 at 93.
   */
  static byte[] bytes(int length, int seed) {
    byte[] bytes = new byte[length];
    for (int i = 0; i < length; i++) {
      bytes[i] = (byte) (seed * 31 + i);
    }
    return bytes;
  }

  private String file(String path, byte[] content) throws IOException {
    // Parent folders are made under the temporary folder, and the path is returned.
    File file = new File(folder.getRoot(), path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content);
    return file.getPath();
  }

  /** A zip of the entries, name then content. */
  private String zip(String path, Object... entries) throws IOException {
    File zip = new File(folder.getRoot(), path);
    zip.getParentFile().mkdirs();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      // Entries alternate name and content, so i steps by two; a string where bytes are due throws
      // ClassCastException.
      for (int i = 0; i < entries.length; i += 2) {
        out.putNextEntry(new ZipEntry((String) entries[i]));
        out.write((byte[]) entries[i + 1]);
      }
    }
    return zip.getPath();
  }

  /** jlOTA of that file; 3 s later the update link opens, the watch answers, and 6 s later it is checked. */
  private void update(String path, int mandatory, int expandMode, int doubleBackup) {
    // mandatory, expandMode and doubleBackup become the watch's three state bytes, in that order.
    sendData("jlOTA", map("path", path, "id", ADDRESS));
    idle(3000);
    answerUpdate(device, mandatory, expandMode, doubleBackup);
    idle(6000);
  }

  /** The watch answers the update link, records what is written to it, then tells its state. */
  private void answerUpdate(BluetoothDevice watch, int... info) {
    BluetoothGatt gatt = answer(watch, BluetoothHelper.SERVICE, BluetoothHelper.WRITE, BluetoothHelper.NOTIFY);
    // The app's own callback is kept so the wrapper can pass each write and notification on after
    // recording it.
    BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
    written = new ByteArrayOutputStream();
    shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
      @Override
      public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        // The bytes are recorded before the app sees the write, because the app's handler starts
        // the next block at once.
        written.writeBytes(c.getValue());
        app.onCharacteristicWrite(g, c, status);
      }

      @Override
      public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
        app.onCharacteristicChanged(g, c);
      }
    });
    // The state goes out last, once the wrapper is in place, so every write it triggers is
    // recorded.
    notify(gatt, BluetoothHelper.SERVICE, BluetoothHelper.NOTIFY,
            (byte) info[0], (byte) info[1], (byte) info[2]);
  }

  private List<Object> logs() {
    List<Object> logs = new ArrayList<>();
    for (Map<String, Object> event : events("receiveData")) {
      // Log lines arrive as receiveData events with command 0x99, and their data is the text.
      if (Integer.valueOf(0x99).equals(event.get("command"))) {
        logs.add(event.get("data"));
      }
    }
    return logs;
  }

  private Map<String, Object> lastEvent() {
    return events.get(events.size() - 1);
  }

  private void assertFinished() {
    // Every successful update ends with progress 100 and data 0.
    assertEquals(map("eventName", "receiveData", "progress", 100, "command", 129, "data", 0), lastEvent());
  }

  private void assertScanReachesFlutter() {
    events.clear();
    // After an update, a fresh scan still brings exactly one result to Flutter.
    call("startScan", map("timeout", 0));
    assertEquals(1, events("ECEScanResult").size());
  }

  @Test
  public void firmwareIsWrittenToAWatchWithDoubleBackup() throws IOException {
    update(file("fw.ufw", FIRMWARE), 0, 0, 1);
    // The ECELL link is let go first, so the first state Flutter sees is disconnected.
    assertEquals(ECELLBluetoothManager.STATE_DISCONNECTED, events("connectState").get(0).get("state"));
    assertEquals(List.of("杰理SDK延时3秒后连接", "杰理SDK开始连接", "杰理SDK连接成功，开始OTA验证"), logs());
    assertArrayEquals(FIRMWARE, written.toByteArray());
    // Events 0 to 2 are the three logs, so event 3 is the first progress: 20 of 50 bytes is 40.
    assertEquals(map("eventName", "receiveData", "progress", 40, "command", 129, "data", 0x0B),
            events("receiveData").get(3));
    assertFinished();
  }

  @Test
  public void aWatchWithoutDoubleBackupIsFoundAgainAtItsNextAddress() throws IOException {
    // A second address is set up for the watch as it is found after restarting.
    BluetoothDevice restarted = watch("AA:BB:CC:DD:EE:11");
    update(file("fw.ufw", FIRMWARE), 0, 0, 0);
    // Without double backup nothing is written on the first link; the send waits for the watch's
    // next report.
    assertEquals(0, written.size());

    // The restarted watch answers at the new address with double backup, so the waiting send runs
    // there.
    answerUpdate(restarted, 0, 0, 1);
    assertArrayEquals(FIRMWARE, written.toByteArray());
    assertFinished();
  }

  @Test
  public void anUpdateThatFailsAfterTheWatchRestartsStopsItsScan() throws IOException {
    BluetoothDevice restarted = watch("AA:BB:CC:DD:EE:11");
    String firmware = file("fw.ufw", FIRMWARE);
    update(firmware, 0, 0, 0);
    // Deleting the file before the watch answers makes the waiting send fail when it reads the
    // file.
    new File(firmware).delete();
    answerUpdate(restarted, 0, 0, 1);
    // The failure ends with progress 0 and data 1, and no scan is left running.
    assertEquals(map("eventName", "receiveData", "progress", 0, "command", 129, "data", 1), lastEvent());
    assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
  }

  @Test
  public void aWatchInMandatoryModeFlashesTheFirmwareInAZip() throws IOException {
    // The zip holds a firmware and a resource, and mandatory mode flashes only the firmware.
    String zip = zip("one/pkg.zip", "fw.ufw", FIRMWARE, "res.ori", RESOURCE_A);
    update(zip, 1, 0, 1);
    assertArrayEquals(FIRMWARE, written.toByteArray());
    assertFalse(new File(folder.getRoot(), "one/res.ori").exists());
    assertFinished();

    // A zip with no .ufw writes nothing in mandatory mode, and scanning still works afterwards.
    update(zip("two/pkg.zip", "res.ori", RESOURCE_A), 1, 0, 1);
    assertEquals(0, written.size());
    assertScanReachesFlutter();
  }

  @Test
  public void watchResourcesAreWrittenThenTheirFirmwareFlashed() throws IOException {
    // The app keeps the extracted firmware's clean-up with its OtaState, which a screen that shows
    // the update would hand it.
    OtaState state = new OtaState();
    controller.get().mOtaStateMLD.setValue(state);
    // Resources go first in name order and the firmware last, as one stream of 30 + 10 + 50 bytes.
    update(zip("one/res.zip", "a.res", RESOURCE_A, "b.res", RESOURCE_B, "fw.ufw", FIRMWARE), 0, 0, 1);
    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    expected.writeBytes(RESOURCE_A);
    expected.writeBytes(RESOURCE_B);
    expected.writeBytes(FIRMWARE);
    assertArrayEquals(expected.toByteArray(), written.toByteArray());
    // The unpacked firmware is deleted once it is flashed, and the OtaState handed in ends with
    // state 5.
    assertFalse(new File(folder.getRoot(), "one/res/fw.ufw").exists());
    assertEquals(5, state.getState());
    assertFinished();

    // Expand mode 1 with a zip of resources only writes just that resource.
    update(zip("two/res.zip", "b.res", RESOURCE_B), 0, 1, 1);
    assertArrayEquals(RESOURCE_B, written.toByteArray());
    assertScanReachesFlutter();
  }

  @Test
  public void anUpdateLinkThatNeverConnectsIsRetriedFiveTimes() throws IOException {
    // The watch never answers, so every try fails.
    sendData("jlOTA", map("path", file("fw.ufw", FIRMWARE), "id", ADDRESS));
    idle(60000);
    List<Object> logs = logs();
    // Eight log lines: index 6 carries the retry count of 5 and index 7 is the last line.
    assertEquals(8, logs.size());
    assertEquals("杰理SDK连接失败，重试,次数为5", logs.get(6));
    assertEquals("杰理SDK连接多次失败，放弃", logs.get(7));
  }

  @Test
  public void anUpdateLinkThatConnectsOnItsLastTryLeavesTheNextUpdateAllItsTries() throws IOException {
    String firmware = file("fw.ufw", FIRMWARE);
    sendData("jlOTA", map("path", firmware, "id", ADDRESS));
    idle(40000);
    // The watch first answers 40 s in; by then the log at index 5 shows a retry count of 4.
    answerUpdate(device, 0, 0, 1);
    idle(6000);
    assertEquals("杰理SDK连接失败，重试,次数为4", logs().get(5));
    assertArrayEquals(FIRMWARE, written.toByteArray());

    // answerUpdate resets written, so this second update must get its full set of tries and write
    // the file again.
    update(firmware, 0, 0, 1);
    assertArrayEquals(FIRMWARE, written.toByteArray());
  }

  @Test
  public void anUnknownWatchOrAMissingFileEndsTheUpdate() {
    // An address never scanned ends the update with a log event of response false.
    sendData("jlOTA", map("path", "/no/fw.ufw", "id", "00:11:22:33:44:55"));
    idle(60000);
    assertEquals(map("eventName", "receiveData", "response", false, "command", 0x99, "data", "device为空，直接报错。"),
            lastEvent());
    // Still only one gatt, the ECELL link made before the test.
    assertEquals(1, shadowOf(device).getBluetoothGatts().size());

    update(new File(folder.getRoot(), "missing.ufw").getPath(), 0, 0, 1);
    // A missing firmware file ends with progress 0 and data 1, and scanning still works.
    assertEquals(map("eventName", "receiveData", "progress", 0, "command", 129, "data", 1), lastEvent());
    assertScanReachesFlutter();
  }
}
