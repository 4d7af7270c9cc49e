/*
 * Bridges a Flutter UI to a Bluetooth wearable over two channels. Calls on flutter_ece/method
 * scan, connect, disconnect and send encoded commands through ECELLBluetoothManager. Connection
 * states, scan results, parsed device replies and OTA progress go back to Dart as maps on
 * flutter_ece/event. Device replies enter through onCommand_d2a, are parsed by
 * BluetoothReceiveManager and land in iReceiveCallback, which turns each reply type into a
 * "receiveData" event. A "jlOTA" call drops the normal link, reconnects through BluetoothHelper
 * with timed retries, and then startOTA picks a firmware or resource upgrade from the file suffix
 * and the device mode; while the OTA flag is set, scan results are matched against the stored
 * device address instead of being reported.
 */
package com.zalmebex.metauraair;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.MutableLiveData;

import com.ecell.bluetooth.ECELLBluetoothManager;
import com.ecell.bluetooth.bean.BluetoothLeDevice;
import com.ecell.bluetooth.callback.IConnectListener;
import com.ecell.bluetooth.command.BluetoothReceiveManager;
import com.ecell.bluetooth.command.BluetoothSendManager;
import com.ecell.bluetooth.command.IReceiveListener;
import com.example.metarua.AppUtil;
import com.example.metarua.BluetoothEventListener;
import com.example.metarua.BluetoothHelper;
import com.example.metarua.OTAManager;
import com.example.metarua.OtaState;
import com.example.metarua.watch.WatchManager;
import com.jieli.bluetooth_connect.bean.ble.BleScanMessage;
import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.util.FileUtil;
import com.jieli.jl_bt_ota.util.JL_Log;
import com.jieli.jl_fatfs.utils.ZipUtil;
import com.jieli.jl_rcsp.interfaces.watch.OnUpdateResourceCallback;
import com.jieli.jl_rcsp.model.device.DeviceInfo;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FlutterActivity {
  /**
   * Both channel names must match the strings the Dart side opens: requests arrive on the method
   * channel, and every reply and notification leaves on the event channel.
   */
  private final String ECE_METHOD_CHANNEL = "flutter_ece/method";
  private final String ECE_EVENT_CHANNEL = "flutter_ece/event";
  /**
   * Built while the activity is constructed on the main thread, so it posts to the main looper. It
   * runs scan timeouts, the delayed OTA connect, the connection checks and event delivery from
   * other threads.
   */
  private Handler mHandler = new Handler();
  /**
   * Set by onListen and cleared by onCancel. While it is null there is no Dart listener and every
   * event is dropped.
   */
  private EventChannel.EventSink mySink;
  private Set<String> alreadyScanDeviceMacAddress = new HashSet<>();
  /**
   * Maps each scanned address to its BluetoothDevice, so that "connect" and "jlOTA" can find a
   * device by the id Flutter got in an ECEScanResult event. A later scan of the same address
   * replaces the entry; nothing removes one.
   */
  private Map<String, BluetoothDevice> scanDeviceCaches = new HashMap<>();


  private ECELLBluetoothManager ecellBluetoothManager = ECELLBluetoothManager.getInstance();
  private BluetoothReceiveManager bluetoothReceiveManager = BluetoothReceiveManager.getInstance();

  private final String TAG = "MainActivity";

  /**
   * Holds isInitOTAOK && isInitWatchOK. checkInitValue writes it with postValue, so it may be
   * written from any thread.
   */
  public final MutableLiveData<Boolean> mOtaInitMLD = new MutableLiveData<>();
  /**
   * The same OtaState object is changed in place and then set again to notify observers. Every
   * update in this class is skipped while no OtaState has been stored here.
   */
  public final MutableLiveData<OtaState> mOtaStateMLD = new MutableLiveData<>();
  /**
   * Last connection state, from connectState() or the connect timer. The 12 s timer reports state
   * 5 only if this still reads 0.
   */
  private int connectState = 0;

  private boolean isInitOTAOK;
  private boolean isInitWatchOK;
  private boolean isNewReconnectWay;
  /**
   * Set in onStartOTA to true when the device does not support double backup; onStopOTA only logs
   * it.
   */
  private boolean isSingleOTAWay;

  private OTAManager mOTAManager;
  private WatchManager mWatchManager;
  /**
   * Upgrade file path from the latest jlOTA call. startOTA runs again with it from the connection
   * checks and from mBtEventCallback.
   */
  private String mPath;

  /**
   * Non-null only while a firmware update that otaResource chained is running; it makes the stop
   * and cancel handlers delete the extracted firmware file.
   */
  private String mUpgradeZipPath;

  private BluetoothHelper mBluetoothHelper;
  /**
   * Device from the latest onConnectDevice, or the OTA match found later. During OTA its address
   * is the reference that reconnect scans compare against, so it must be set before a match can
   * succeed.
   */
  private BluetoothDevice device;
  private Runnable scanTimeoutCallback;
  private Runnable delayConnectCallback;
  /**
   * Timer behind the latest "connect" request; its task runs on the Timer's own thread.
   */
  private Timer connectTimer;

  //发送的指令变成byte
  private byte[] sendByte;

  /**
   * Static reference to the activity, set in onCreate and never cleared; getMain hands it out as a
   * Context.
   */
  private static Context main;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    main = this;
    // init must run before the listener is registered and before any scan or connect; onDestroy
    // removes this listener again.
    ecellBluetoothManager.init(this);
    ecellBluetoothManager.registerListener(iConnectListener);
  }

  public static Context getMain() {
    return main;
  }

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    // Both handlers below capture this activity, so method calls and event subscriptions act on
    // its fields for as long as the engine is attached.
    super.configureFlutterEngine(flutterEngine);
    //methodchannel实现
    new MethodChannel(
                    flutterEngine.getDartExecutor().getBinaryMessenger(), ECE_METHOD_CHANNEL)
            .setMethodCallHandler(
                    new MethodChannel.MethodCallHandler() {
                      @Override
                      public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                        // Assumes Dart sends a map of arguments; startScan, connect and sendData
                        // read their keys from it.
                        Map<String, Object> arguments = (HashMap<String, Object>) call.arguments;
                        switch (call.method) {
                          case "startScan":
                            // The timeout is in milliseconds because it goes to postDelayed; zero
                            // or a negative value scans until stopScan.
                            startScan((int) arguments.get("timeout"));
                            result.success(null);
                            break;
                          case "connect":
                            System.out.println("连接设备");
                            // id is the MAC address sent in ECEScanResult. An address that no scan
                            // has cached gives null, and the request then does nothing at all.
                            BluetoothDevice device = scanDeviceCaches.get((String) arguments.get("id"));
                            if(null!=device) {
                              connect(device);
                              // Reset after connect() is called. From here the timer reports state
                              // 5 only if no connection callback changes connectState within 12000
                              // ms.
                              connectState = 0;
                              TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                  // Runs on the Timer thread, not the main thread;
                                  // sendSuccessMsgToEventChannel posts the event over to the main
                                  // thread.
                                  if (connectState == 0) {
                                    Map<String, Object> map = new HashMap<>(2);
                                    map.put("eventName", "connectState");
                                    map.put("state", 5);
                                    connectState = 5;
                                    sendSuccessMsgToEventChannel(map);
                                  }
                                }
                              };
                              // A new Timer is created for each connect request. The earlier one
                              // is cancelled, so only the newest request is watched.
                              if (connectTimer != null) {
                                connectTimer.cancel();
                              }
                              connectTimer = new Timer();
                              connectTimer.schedule(task, 12000);
                            }
                            break;
                          case "autoConnectDevice":
                            autoConnectDevice();
                            break;
                          case "disConnectDevice":
                            disConnectDevice();
                            break;

                          case "stopScan":
                            stopScan();
                            result.success(null);
                            break;
                          case "sendData":
                            // The device's reply to the sent packet comes back later, as a
                            // receiveData event from iReceiveCallback.
                            sendData(arguments);
                            break;

                          default:
                            // Unknown method names are ignored here, whereas an unknown sendData
                            // method throws inside sendData.
                            break;
                        }
                      }
                    });
    // eventchannel实现,监听蓝牙相关消息提供给flutter模块
    new EventChannel(
                    flutterEngine.getDartExecutor().getBinaryMessenger(), ECE_EVENT_CHANNEL)
            .setStreamHandler(
                    new EventChannel.StreamHandler() {
                      @Override
                      public void onListen(Object arguments, EventChannel.EventSink events) {
                        // Only one sink is kept, so a new onListen replaces the earlier
                        // subscriber.
                        mySink = events;
                      }

                      @Override
                      public void onCancel(Object arguments) {
                        mySink = null;
                      }
                    });

  }

  //数据返回false
  private void falseData(){
    // The failure event carries no command, so Dart cannot tell from this event alone which
    // request failed.
    Map<String, Object> map = new HashMap<>(2);
    map.put("eventName", "receiveData");
    map.put("response", false);
    sendSuccessMsgToEventChannel(map);
  }

  //只需要指令的回调判断
  private void onlyOneData(boolean response,int command){
    // Success reports only the command number. Failure falls back to falseData, which drops the
    // command.
    if (response) {
      Map<String, Object> map = new HashMap<>(3);
      map.put("eventName", "receiveData");
      map.put("response", true);
      map.put("command", command);
      sendSuccessMsgToEventChannel(map);
    }else{
      this.falseData();
    }
  }

  //需要数据的判断
  private void receiveData(boolean response,int command,byte[] data){
    // data is put as a raw byte[], which the standard codec delivers to Dart as a Uint8List.
    if (response) {
      Map<String, Object> map = new HashMap<>(3);
      map.put("eventName", "receiveData");
      map.put("response", true);
      map.put("command", command);
      map.put("data", data);
      sendSuccessMsgToEventChannel(map);
    }else{
      this.falseData();
    }
  }

  // 蓝牙连接状态、扫描结果和设备数据的回调
  private IConnectListener iConnectListener = new IConnectListener() {
    // Each callback only forwards: states go to connectState(), the connected device becomes the
    // OTA reference, scan hits go to scanCallback and raw device packets go to the parser.
    @Override
    public void onConnectState(int connectState) {
      connectState(connectState);
    }

    @Override
    public void onConnectDevice(BluetoothDevice device) {
      MainActivity.this.device = device;
    }

    @Override
    public void onScanDevice(BluetoothLeDevice device) {
      MainActivity.this.scanCallback(device);
    }

    @Override
    public void onCommand_d2a(byte[] command) {
      // The parser calls back into iReceiveCallback with a reply type, a success flag and an
      // Object[] payload.
      bluetoothReceiveManager.d2a_command_Parse(MainActivity.this, command, iReceiveCallback);
    }
  };

  // 返回值的回调
  private IReceiveListener iReceiveCallback =
          (type, response, data) -> {
            System.out.println("type:" + type);
            System.out.println("response:" + response);
            // type holds a command byte as a signed value, so bytes of 0x80 and above arrive
            // negative and are reported as 256 + type; for example, -31 becomes 225. Types not
            // listed here send nothing, not even a failure.
            switch (type) {
              case 1:
                this.onlyOneData(response,1);
                break;
              case 17:
                this.onlyOneData(response,17);
                break;

              case 19:
                // Each payload element is copied into a List before it is sent, and each is
                // printed too.
                if (response) {
                  List<Object> temp = new ArrayList<>();
                  for (int i = 0; i < data.length; i++) {
                    temp.add(data[i]);
                    System.out.println(data[i]);
                  }
                  Map<String, Object> map = new HashMap<>(4);
                  map.put("eventName", "receiveData");
                  map.put("response", true);
                  map.put("command", 19);
                  map.put("data", temp);
                  sendSuccessMsgToEventChannel(map);
                }else{
                  this.falseData();
                }
                break;

              case 32:
                this.onlyOneData(response,32);
                break;

              case 33:
                // Only the first payload element, a byte[], is forwarded as the data.
                byte[] dataTemp = (byte[]) data[0];
                for (int i = 0; i < dataTemp.length; i++) {
                  System.out.println("接收数据值：" + dataTemp[i]);
                }
                this.receiveData(response,33,dataTemp);
                break;

              case 34:
                this.onlyOneData(response,34);
                break;
              case 35:
                this.onlyOneData(response,35);
                break;
              case 37:
                this.onlyOneData(response,37);
                // 之后同样回调39
              case 39:
                this.onlyOneData(response,39);
                break;
              case 40:
                this.onlyOneData(response,40);
                break;
              case 42:
                this.onlyOneData(response,42);
                break;
              case 44:
                this.onlyOneData(response,44);
                break;

              case 47:
                if (response) {
                  List<Object> temp = new ArrayList<>();
                  for (int i = 0; i < data.length; i++) {
                    temp.add(data[i]);
                    System.out.println(data[i]);
                  }
                  Map<String, Object> map = new HashMap<>(4);
                  map.put("eventName", "receiveData");
                  map.put("response", true);
                  map.put("command", 47);
                  map.put("data", temp);
                  sendSuccessMsgToEventChannel(map);
                }else{
                  this.falseData();
                }
                break;

              case 48:
                this.onlyOneData(response,48);
                break;

              case 65:
                if (response) {
                  Map<String, Object> map = new HashMap<>(4);
                  map.put("eventName", "receiveData");
                  map.put("response", true);
                  map.put("command", 65);
                  map.put("data", data);
                  sendSuccessMsgToEventChannel(map);
                }else{
                  this.falseData();
                }
                break;

              case 67:
              // Reply types 67 and 69 both reach Dart as command 67, with only the first payload
              // element.
              case 69:
                if (response) {
                  Map<String, Object> map = new HashMap<>(4);
                  map.put("eventName", "receiveData");
                  map.put("response", true);
                  map.put("command", 67);
                  map.put("data", data[0]);
                  sendSuccessMsgToEventChannel(map);
                }else{
                  this.falseData();
                }
                break;

              case 70:
                if (response) {
                  Map<String, Object> map = new HashMap<>(4);
                  map.put("eventName", "receiveData");
                  map.put("response", true);
                  map.put("command", 70);
                  map.put("data", data);
                  sendSuccessMsgToEventChannel(map);
                }else{
                  this.falseData();
                }
                break;

              case 71:
                if (response) {
                  Map<String, Object> map = new HashMap<>(4);
                  map.put("eventName", "receiveData");
                  map.put("response", true);
                  map.put("command", 71);
                  map.put("data", data[0]);
                  sendSuccessMsgToEventChannel(map);
                }else{
                  this.falseData();
                }
                break;

              case 72:
                this.onlyOneData(response,72);
                break;
              case 80:
                this.onlyOneData(response,80);
                break;
              case 81:
                this.onlyOneData(response,81);
                break;
              case 96:
                this.onlyOneData(response,96);
                break;
              case -31:
                // -31 is the signed form of 0xE1: 256 - 31 = 225.
                this.onlyOneData(response,225);
                break;

              case -76:
                if (response) {
                  List<Object> temp = new ArrayList<>();
                  for (int i = 0; i < data.length; i++) {
                    temp.add(data[i]);
                    System.out.println(data[i]);
                  }
                  Map<String, Object> map = new HashMap<>(4);
                  map.put("eventName", "receiveData");
                  map.put("response", true);
                  // Same mapping: 256 - 76 = 180. The cases below follow it, down to -94 → 162.
                  map.put("command", 180);
                  map.put("data", temp);
                  sendSuccessMsgToEventChannel(map);
                }else{
                  this.falseData();
                }
                break;

              case -77:
                if (response) {
                  List<Object> temp = new ArrayList<>();
                  for (int i = 0; i < data.length; i++) {
                    temp.add(data[i]);
                    System.out.println(data[i]);
                  }
                  Map<String, Object> map = new HashMap<>(4);
                  map.put("eventName", "receiveData");
                  map.put("response", true);
                  map.put("command", 179);
                  map.put("data", temp);
                  sendSuccessMsgToEventChannel(map);
                }else{
                  this.falseData();
                }
                break;

              case -78:
                if (response) {
                  Map<String, Object> map = new HashMap<>(4);
                  map.put("eventName", "receiveData");
                  map.put("response", true);
                  map.put("command", 178);
                  map.put("data", data);
                  sendSuccessMsgToEventChannel(map);
                }else{
                  this.falseData();
                }
                break;

              case -79:
                if (response) {
                  Map<String, Object> map = new HashMap<>(4);
                  map.put("eventName", "receiveData");
                  map.put("response", true);
                  map.put("command", 177);
                  map.put("data", data);
                  sendSuccessMsgToEventChannel(map);
                }else{
                  this.falseData();
                }
                break;

              case -89:
                if (response) {
                  Map<String, Object> map = new HashMap<>(4);
                  map.put("eventName", "receiveData");
                  map.put("response", true);
                  map.put("command", 167);
                  map.put("data", data[0]);
                  sendSuccessMsgToEventChannel(map);
                }else{
                  this.falseData();
                }
                break;

              case -91:
                if (response) {
                  List<Object> temp = new ArrayList<>();
                  for (int i = 0; i < data.length; i++) {
                    temp.add(data[i]);
                    System.out.println(data[i]);
                  }
                  Map<String, Object> map = new HashMap<>(4);
                  map.put("eventName", "receiveData");
                  map.put("response", true);
                  map.put("command", 165);
                  map.put("data", temp);
                  sendSuccessMsgToEventChannel(map);
                }else{
                  this.falseData();
                }
                break;

              case -92:
                if (response) {
                  List<Object> temp = new ArrayList<>();
                  for (int i = 0; i < data.length; i++) {
                    temp.add(data[i]);
                    System.out.println(data[i]);
                  }
                  Map<String, Object> map = new HashMap<>(4);
                  map.put("eventName", "receiveData");
                  map.put("response", true);
                  map.put("command", 164);
                  map.put("data", temp);
                  sendSuccessMsgToEventChannel(map);
                }else{
                  this.falseData();
                }
                break;

              case -93:
                if (response) {
                  List<Object> temp = new ArrayList<>();
                  for (int i = 0; i < data.length; i++) {
                    temp.add(data[i]);
                    System.out.println(data[i]);
                  }
                  Map<String, Object> map = new HashMap<>(4);
                  map.put("eventName", "receiveData");
                  map.put("response", true);
                  map.put("command", 163);
                  map.put("data", temp);
                  sendSuccessMsgToEventChannel(map);
                }else{
                  this.falseData();
                }
                break;

              case -94:
                if (response) {
                  List<Object> temp = new ArrayList<>();
                  for (int i = 0; i < data.length; i++) {
                    temp.add(data[i]);
                    System.out.println(data[i]);
                  }
                  Map<String, Object> map = new HashMap<>(4);
                  map.put("eventName", "receiveData");
                  map.put("response", true);
                  map.put("command", 162);
                  map.put("data", temp);
                  sendSuccessMsgToEventChannel(map);
                }else{
                  this.falseData();
                }
                break;

              default:
                break;
            }
          };

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Only the connection listener is removed; pending timers and handler posts are not touched
    // here.
    ecellBluetoothManager.unregisterListener(iConnectListener);
  }

  /**
   * Shared by every check that JLConnectionStatus schedules. It is reset to 0 on success, or once
   * a check finds five tries already used.
   */
  private int delayConnectTries = 0;

  public void initBluetoothHelper() {
  }

  /**
   * True from a jlOTA call until the upgrade stops, is cancelled or fails. While it is true,
   * scanCallback matches reconnect addresses instead of reporting results to Flutter.
   */
  public boolean OTA = false;


  // Callbacks
  //完成连接判断OTA的启动
  private final BtEventCallback mBtEventCallback = new BtEventCallback() {
    @Override
    public void onConnection(BluetoothDevice device, int status) {
      JL_Log.e(TAG, "-onConnection- " + device + "\tstatus = " + status);
        // Status 1 marks OTA init as done and starts the upgrade. Any other status clears both
        // init flags and restarts startOTA, but only when the device is not already in OTA mode.
        if(status == 1) {
          setInitOTAOK(true);
          startOTA(mPath);
        }else{
          if(!isDevOta()) {
            setInitWatchOK(false);
            setInitOTAOK(false);
            startOTA(mPath);
          }
        }
    }
  };

  //JL回调扫描到设备，发起链接
  private final BluetoothEventListener mEventListener = new BluetoothEventListener() {
    @Override
    public void onBtDiscovery(BluetoothDevice device, BleScanMessage bleScanMessage) {
      // The prefix is the first 15 characters, five octets with their colons, and the last octet
      // minus one is appended in decimal: "AA:BB:CC:DD:EE:10" gives mac 16 and
      // "AA:BB:CC:DD:EE:15". MainActivity.this.device must be non-null here.
      String[] strs = device.getAddress().split(":");
      int mac = Integer.parseInt(strs[strs.length -1],16);
      String loweredAddress = device.getAddress().substring(0, 15)+ (mac-1);
      System.out.println("Add::" +loweredAddress);
      if(loweredAddress.equals(MainActivity.this.device.getAddress())){
        MainActivity.this.device = device;
        System.out.println("deviceMac::" +device.getAddress());
        mBluetoothHelper.connectDevice(device);
      }
    }
  };

  /**
   * Needs mOTAManager, which exists only after a jlOTA call.
   */
  public boolean isDevOta(){
    return mOTAManager.isOTA();
  }

  /**
   * Only a real change runs checkInitValue, so setting the same value twice posts nothing.
   */
  private void setInitOTAOK(boolean ok) {
    if (isInitOTAOK != ok) {
      isInitOTAOK = ok;
      checkInitValue();
    }
  }

  private void setInitWatchOK(boolean ok) {
    if (isInitWatchOK != ok) {
      isInitWatchOK = ok;
      checkInitValue();
    }
  }

  private void checkInitValue() {
    // Posts the combined flag every time. When both parts are true, it moves a stored OtaState to
    // state 1 unless it is already there.
    boolean ok = isInitOTAOK && isInitWatchOK;
    mOtaInitMLD.postValue(ok);
    if (ok) {
      System.out.println("准备完毕，可以升级");
      // LiveData.setValue is only legal on the main thread, unlike the postValue above.
      OtaState otaState = mOtaStateMLD.getValue();
      if (otaState == null) return;
      if (otaState.getState() != 1) {
        otaState.setState(1);
        mOtaStateMLD.setValue(otaState);
      }
    }
  }

  public void startOTA(String path) {
    System.out.println("filePath::" +path);
    // DeviceInfo comes from WatchManager and is null while that side has no connection; the call
    // then fails with code 4114 and logs to Flutter.
    DeviceInfo deviceInfo = mWatchManager.getDeviceInfo();
    System.out.println("deviceInfo == null"+(deviceInfo == null));
    if (null == deviceInfo) {
      postOtaFailed(new BaseError(4114, "Device not Connected."));
      JLLogToast("杰理SDK：Device not Connected.", false);
      return;
    }
    // endsWith is case-sensitive, so "fw.UFW" does not count as firmware.
    boolean isOtaDev = (path.endsWith(".ufw") || path.endsWith(".buf"));
    System.out.println("isOtaDev::"+isOtaDev);
    System.out.println("deviceInfo.isMandatoryUpgrade()"+ deviceInfo.isMandatoryUpgrade());
    // In mandatory-upgrade mode only firmware is accepted. A .zip here is unpacked and searched
    // for a .ufw, and every other outcome, including an unzip exception, ends in the
    // "Not found ota file." error.
    if (deviceInfo.isMandatoryUpgrade()) {
      System.out.println("设备处于强制升级模式");
      if (isOtaDev) {
        otaFirmware(path);
      } else {
        if (path.endsWith(".zip")) {
          // The zip unpacks into its own folder: "/a/b/up.zip" goes to "/a/b". devPath is the .ufw
          // path that AppUtil finds there, or null.
          String out = path.substring(0, path.lastIndexOf("/"));
          try {
            ZipUtil.unZipFolder(path, out);
            String devPath = AppUtil.obtainUpdateFilePath(out, ".ufw");
            JL_Log.i(TAG, "unZipFolder : " + devPath);
            // A res.ori file left in that folder is deleted before the firmware step starts.
            File file = new File(out + "/res.ori");
            if (file.exists()) {
              FileUtil.deleteFile(file);
            }
            if (null != devPath) {
              otaFirmware(devPath);
              return;
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        this.postOtaFailed(new BaseError(20485, "Not found ota file."));
      }


    } else if (deviceInfo.getExpandMode() == 1) {
      // Expand mode 1 only accepts a resource zip; even a .ufw path fails here with 20485.
      if (path.endsWith(".zip")) {
        otaResource(path);
      } else {
        postOtaFailed(new BaseError(20485, "Not found resource file."));
      }
    } else if (isOtaDev) {
      // Outside those two modes, .ufw or .buf goes to the firmware update, .zip to the resource
      // update, and any other path fails with 4097.
      otaFirmware(path);
    } else if (path.endsWith(".zip")) {
      otaResource(path);
    } else {
      postOtaFailed(new BaseError(4097, "Ota File is error."));
    }
  }

  /**
   * 杰理固件升级开始
   */
  public void otaFirmware(final String filePath) {
    // The SDK reports back through the callback below, and each step both updates mOtaStateMLD
    // and, for progress, stop and error, sends a command 129 event to Flutter. The firmware path
    // must be set on the option before startOTA reads it.
    JL_Log.i(TAG, "-otaFirmware- filePath = " + filePath);
    //将文件路径放入对象中
    mOTAManager.getBluetoothOption().setFirmwareFilePath(filePath);

    // 调用开始OTA方法 参数是监听
    mOTAManager.startOTA(new IUpgradeCallback() {
      @Override
      public void onStartOTA() {
        JL_Log.i(TAG, "-otaFirmware- onStart >>>>>> ");
        // Device info is read from the OTA manager here, not from WatchManager as in startOTA.
        isSingleOTAWay = !mOTAManager.getDeviceInfo().isSupportDoubleBackup();
        OtaState otaState = mOtaStateMLD.getValue();
        if (null == otaState) return;
        otaState.setState(3).setOtaType(1);
        mOtaStateMLD.setValue(otaState);
      }

      @Override
      public void onNeedReconnect(String addressOrTag, boolean isNewReconnectWay) {
        JL_Log.i(TAG, "-otaFirmware- onNeedReconnect >>>>>> address = " + addressOrTag
                + ", isNewWay = " + isNewReconnectWay);
        // Starts an ECELL scan. With OTA still true, scanCallback looks for the device under its
        // shifted address and hands a match to BluetoothHelper.
        ecellBluetoothManager.scanDevice(true);
      }

      @Override
      public void onProgress(int type, float progress) {
        JL_Log.i(TAG, "-otaFirmware- onProgress >>>>>> type = " + type + ", progress = " + progress);
        Map<String, Object> map = new HashMap<>(4);
        map.put("eventName", "receiveData");
        // progress is cast to int, so 57.9 is sent as 57. This event goes out even at 0, while the
        // OtaState update below needs progress above 0.
        map.put("progress", (int)progress);
        map.put("command", 129);
        // Type 0 sends 0x0B and any other type sends 0x08; the same test sets otaType to 1 or 2
        // below.
        map.put("data", type == 0 ? 0x0B : 0x08);
        sendSuccessMsgToEventChannel(map);
        if (progress > 0) {
          OtaState otaState = mOtaStateMLD.getValue();
          if (null == otaState) return;
          otaState.setState(4)
                  .setOtaType((type == 0) ? 1 : 2)
                  .setOtaProgress(progress);
          mOtaStateMLD.setValue(otaState);
        }
      }

      @Override
      public void onStopOTA() {
        // The final event always carries progress 100 and data 0, whatever the last progress value
        // was.
        Map<String, Object> map = new HashMap<>(4);
        map.put("eventName", "receiveData");
        map.put("progress", 100);
        map.put("command", 129);
        map.put("data", 0);
        sendSuccessMsgToEventChannel(map);
        // Clearing OTA and stopping the reconnect scan let later scan results reach Flutter again.
        OTA = false;
        ecellBluetoothManager.scanDevice(false);
        JL_Log.e(TAG, "-otaFirmware- :: onStopOTA, " + isSingleOTAWay);
        if (isNewReconnectWay) {
          isNewReconnectWay = false;
        }
        OtaState otaState = mOtaStateMLD.getValue();
        if (null == otaState) return;
        otaState.setState(5)
                .setStopResult(1).setOtaProgress(0.0f);
        mOtaStateMLD.setValue(otaState);
        // A non-null mUpgradeZipPath means this firmware came from otaResource's onStop. filePath
        // is then the extracted firmware and is deleted, while the zip path is only forgotten.
        if (mUpgradeZipPath != null) {
          FileUtil.deleteFile(new File(filePath));
          mUpgradeZipPath = null;
        }
      }

      @Override
      public void onCancelOTA() {
        // Cancel sends no event to Flutter; only OtaState changes, with stopResult 3.
        OTA = false;
        ecellBluetoothManager.scanDevice(false);
        OtaState otaState = mOtaStateMLD.getValue();
        if (null == otaState) return;
        otaState.setState(5)
                .setStopResult(3).setOtaProgress(0.0f);
        mOtaStateMLD.setValue(otaState);
        if (mUpgradeZipPath != null) {
          FileUtil.deleteFile(new File(filePath));
          mUpgradeZipPath = null;
        }
      }

      @Override
      public void onError(BaseError error) {
        // Flutter sees the failure as command 129 with data 1 and progress 0, before OtaState is
        // updated.
        Map<String, Object> map = new HashMap<>(4);
        map.put("eventName", "receiveData");
        map.put("progress", 0);
        map.put("command", 129);
        map.put("data", 1);
        sendSuccessMsgToEventChannel(map);
        JL_Log.e(TAG, "-otaFirmware- :: onError, baseError = " + error);
        // Type 2 marks a firmware error from the SDK; resource errors use 3, and failures before
        // the start use 1.
        postOtaFailed(2, error);
        // Stops the scan that onNeedReconnect started.
        ecellBluetoothManager.scanDevice(false);
        if (mUpgradeZipPath != null) {
          mUpgradeZipPath = null;
        }
      }
    });
  }

  private void postOtaFailed(BaseError error) {
    // Used for failures before the SDK starts. Errors reported by the SDK go straight to the
    // two-argument form.
    this.postOtaFailed(1, error);
  }

  /**
   * Every failure ends with state 5, stopResult 2, progress 0 and the error attached; only the
   * type tells the sources apart.
   */
  private void postOtaFailed(int type, BaseError error) {
    // Every failure comes here, so scan results go to Flutter again.
    OTA = false;
    OtaState otaState = mOtaStateMLD.getValue();
    if (null == otaState) return;
    otaState.setState(5).setOtaType(type)
            .setStopResult(2).setOtaProgress(0.0f)
            .setError(error);
    mOtaStateMLD.setValue(otaState);
  }

  /**
   * The resource update runs through WatchManager. When it ends with a firmware file, onStop
   * chains straight into otaFirmware.
   */
  public void otaResource(final String filePath) {
    mWatchManager.updateWatchResource(filePath, new OnUpdateResourceCallback() {
      @Override
      public void onStart(String filePath, int total) {
        JL_Log.i(TAG, "-otaResource- onStart >>>>>> filePath = " + filePath + ", total = " + total);
        OtaState otaState = mOtaStateMLD.getValue();
        if (null == otaState) return;
        otaState.setState(3)
                .setOtaType(3).setOtaTotal(total);
        mOtaStateMLD.setValue(otaState);
      }

      @Override
      public void onProgress(int index, String filePath, float progress) {
        if (progress > 0) {
          OtaState otaState = mOtaStateMLD.getValue();
          if (null == otaState) return;
          // The SDK index is zero-based, and the +1 makes the first file show as 1 of the total.
          otaState.setState(4)
                  .setOtaType(3)
                  .setOtaIndex(index + 1)
                  .setOtaFileInfo(AppUtil.getFileNameByPath(filePath))
                  .setOtaProgress(progress);
          mOtaStateMLD.setValue(otaState);
        }
      }

      @Override
      public void onStop(String destFile) {
        // A null destFile means no firmware step follows, so the update ends here with stopResult
        // 1 and OTA cleared.
        if (null == destFile) {
          OTA = false;
          OtaState otaState = mOtaStateMLD.getValue();
          if (null == otaState) return;
          otaState.setState(5)
                  .setOtaType(3)
                  .setStopResult(1);
          mOtaStateMLD.setValue(otaState);
        } else {
          // Recording the zip path marks the next firmware run as chained, so its stop or cancel
          // will delete destFile.
          mUpgradeZipPath = filePath;
          otaFirmware(destFile);
        }

      }

      @Override
      public void onError(int code, String message) {
        postOtaFailed(3, new BaseError(code, message));
      }
    });
  }

  //判断流程后开始进行设备链接
  void scanCallback(BluetoothLeDevice device) {
    // Results with a null address are dropped before anything is cached or sent.
    alreadyScanDeviceMacAddress.clear();
    BluetoothDevice bleDevice = device.getDevice();
    if (bleDevice.getAddress() == null) {
      return;
    }
    System.out.println("mac::" + bleDevice.getAddress());
    ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
    // 没有发现过的设备
    if (alreadyScanDeviceMacAddress.add(bleDevice.getAddress())) {
      scanDeviceCaches.put(bleDevice.getAddress(), bleDevice);
      Map<String, Object> map = new HashMap<>(5);
      map.put("eventName", "ECEScanResult");
      map.put("id", bleDevice.getAddress());
      map.put("name", bleDevice.getName());
      map.put("macAddress", bleDevice.getAddress());
      map.put("rssi", device.getRssi());
      map.put("scanRecord", device.getScanRecord());
      System.out.println("scanRecord:"+device.getScanRecord());
      // During OTA the scanned address, with its last octet lowered by one, must equal the stored
      // device's address. A device that now advertises one step above the old address is taken as
      // the same watch.
      if(OTA) {
        String[] strs = bleDevice.getAddress().split(":");
        int mac = Integer.parseInt(strs[strs.length -1],16);
        // Here the octet is written as two uppercase hex digits: scanned "AA:BB:CC:DD:EE:10" gives
        // "AA:BB:CC:DD:EE:0F".
        String loweredAddress = bleDevice.getAddress().substring(0, 15)+ String.format("%02x",(mac-1)).toUpperCase();
        System.out.println("Add::" +loweredAddress);
        // Without a reference device there is nothing to compare against, so the result is
        // dropped.
        if(this.device==null){
          return;
        }
        if(loweredAddress.equals(this.device.getAddress())){
          // The match becomes the new reference, so a later reconnect compares against this
          // address.
          this.device = bleDevice;
          System.out.println("deviceMac::" +bleDevice.getAddress());
          mBluetoothHelper.connectDevice(bleDevice);
        }
      }else {
        // Only outside OTA does the map built above reach Flutter.
        sendSuccessMsgToEventChannel(map);
      }
    }
  }

  /** 连接状态处理*/
  private void connectState(int connectState) {
    // Storing the state also stops a pending 12 s connect timer from reporting 5, as long as the
    // new state is not 0.
    Map<String, Object> map = new HashMap<>(2);
    map.put("eventName", "connectState");
    map.put("state", connectState);
    MainActivity.this.connectState = connectState;
    sendSuccessMsgToEventChannel(map);
  }

  /**
   * Built lazily on the first call; when it fires it stops scanning and sends scanTimeout.
   */
  private Runnable getScanTimeoutCallback() {
    // The same Runnable is reused; each startScan removes its earlier post first.
    if (scanTimeoutCallback == null) {
      scanTimeoutCallback =
              () -> {
                ecellBluetoothManager.scanDevice(false);
                Map<String, Object> map = new HashMap<>(1);
                map.put("eventName", "scanTimeout");
                sendSuccessMsgToEventChannel(map);
              };
    }
    return scanTimeoutCallback;
  }

  // 用杰理SDK连接设备，并开始检查连接状态
  private Runnable delayConnect(BluetoothDevice bluetoothDevice) {
    // The Runnable is built for the device given on each call.
    delayConnectCallback =
              () -> {
                // A null device comes from a jlOTA id that is missing from scanDeviceCaches. It is
                // reported to Flutter as a 0x99 log with response false, and no checks start.
                if (null == bluetoothDevice) {
                  JLLogToast("device为空，直接报错。",false );
                  return;
                }
                JLLogToast("杰理SDK开始连接", true );
                mBluetoothHelper.connectDevice(bluetoothDevice);
                //JL连接状态判断
                JLConnectionStatus(bluetoothDevice);
              };
    return delayConnectCallback;
  }

  // 6秒后检查连接状态，未连接则重连，最多5次；连接成功后开始OTA
  private void JLConnectionStatus(BluetoothDevice device) {
    // Timeline with every check failing: checks at 6 s, 15 s, 24 s, 33 s and 42 s each add a try
    // and reconnect 3 s later. The check at 51 s finds 5 tries, resets the count and gives up. A
    // connected result at any check starts startOTA(mPath).
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        //判断连接次数，判断连接结果
        if (delayConnectTries >= 5) {
          delayConnectTries = 0;
          JLLogToast("杰理SDK连接多次失败，放弃", true );
          return;
        }
        delayConnectTries++;
        // getConnectionStatus returns BluetoothProfile states; both DISCONNECTED and CONNECTING
        // count as a failed try.
        int status = MainActivity.this.mBluetoothHelper.getConnectionStatus(device);
        switch (status) {
          case BluetoothProfile.STATE_DISCONNECTED:
          case BluetoothProfile.STATE_CONNECTING:
            JLLogToast("杰理SDK连接失败，重试,次数为" + delayConnectTries, true );
            // 3秒后重新连接并再次检查
            mHandler.postDelayed(new Runnable() {
              @Override
              public void run() {
                mBluetoothHelper.connectDevice(device);
                JLConnectionStatus(device);
              }
            }, 3000);
            break;
          case BluetoothProfile.STATE_CONNECTED:
            JLLogToast("杰理SDK连接成功，开始OTA验证", true );
            // The next jlOTA gets all its tries again.
            delayConnectTries = 0;
            // 连接成功，设备调用startOTA
            startOTA(mPath);
            break;
        }

      }
    }, 6000);


  }

  /**
   * Reuses the receiveData event with command 0x99 to carry a text log; oneCommand is passed in
   * the response field.
   */
  private void JLLogToast(String s,boolean oneCommand){
    Map<String, Object> map = new HashMap<>(4);
    map.put("eventName", "receiveData");
    map.put("response", oneCommand);
    map.put("command", 0x99);//OTA的回调log使用0x99
    map.put("data", s);
    sendSuccessMsgToEventChannel(map);
  }


  // 开始扫描
  private void startScan(int timeout) {
    // Scan hits come back through onScanDevice into scanCallback.
    ECELLBluetoothManager.getInstance().scanDevice(true);
    // Removing before posting keeps at most one pending timeout, so each new startScan restarts
    // the countdown.
    mHandler.removeCallbacks(getScanTimeoutCallback());
    if (timeout > 0) {
      mHandler.postDelayed(getScanTimeoutCallback(), timeout);
    }
  }

  // 停止扫描
  private void stopScan() {
    // The pending timeout is not removed here, so it still fires later and sends scanTimeout.
    ecellBluetoothManager.scanDevice(false);
  }

  // 连接设备
  private void connect(BluetoothDevice device) {
    ecellBluetoothManager.connect(device);
  }

  // 断开设备连接
  private void disConnectDevice() {
    ecellBluetoothManager.disConnectDevice();
  }

  private void autoConnectDevice() {
    ecellBluetoothManager.autoConnectDevice();
  }

  private void sendData(Map<String, Object> arguments) {
    // Most cases only build sendByte and break, so that the one send after the switch transmits
    // it. transferData, changeMtu and jlOTA return early. A missing "method" key makes the switch
    // throw a NullPointerException.
    System.out.println(arguments.get("method"));
    // 请求哪个设备参数的情况
    switch (((String) (arguments.get("method")))) {
      case "setSystemData":
        sendByte = BluetoothSendManager.setSystemData(this);
        break;
      case "setPersonalInfo": // 设置个人信息
        HashMap setPersonalInfoArguments = (HashMap<String,Object>) arguments.get("params");
        sendByte = BluetoothSendManager.setPersonalInfo(this, setPersonalInfoArguments);
        break;
      case "setAlarmClock": // 设置闹钟
        ArrayList setAlarmClockArguments = (ArrayList) arguments.get("params");
        sendByte = BluetoothSendManager.setAlarmClock(setAlarmClockArguments);
        break;
      case "setStepGoal": // 设置步数目标
        // The Integer casts rely on Dart ints that fit in 32 bits, which the standard codec
        // delivers as Integer; larger values arrive as Long and the cast fails.
        sendByte = BluetoothSendManager.setStepGoal((Integer) arguments.get("params"));
        break;
      case "getDeviceConfiguration": // 获取设备配置
        sendByte = BluetoothSendManager.getDeviceConfiguration();
        break;
      case "setFactoryReset": // 恢复出厂设置
        sendByte = BluetoothSendManager.setFactoryReset();
        break;
      case "setTakePhotoState": // 切换拍照状态
        sendByte = BluetoothSendManager.setTakePhotoState((Integer) arguments.get("params"));
        break;
      case "setDeviceAutoHeartMonitor":
        HashMap<String,Object> setDeviceAutoHeartMonitor = (HashMap<String,Object>) arguments.get("params");
        sendByte = BluetoothSendManager.setDeviceAutoHeartMonitor(setDeviceAutoHeartMonitor);
        break;
      case "setDeviceAlertMode":
        sendByte = BluetoothSendManager.setDeviceAlertMode((Integer) arguments.get("params"));
        break;
      case "setDeviceTime": // 设置时间
        sendByte = BluetoothSendManager.setDeviceTime();
        break;
      case "setFindDevice": // 查找设备
        sendByte = BluetoothSendManager.setFindDevice();
        break;
      case "setFirmwareUpdateStart": // 固件更新开始
        sendByte = BluetoothSendManager.setFirmwareUpdateStart();
        break;
      case "getDeviceHealthData": // 获取健康数据
        ArrayList getDeviceHealthDataCommand = (ArrayList) arguments.get("params");
        // params is a list of an Integer followed by a String.
        sendByte = BluetoothSendManager.getDeviceHealthData((Integer)getDeviceHealthDataCommand.get(0),(String)getDeviceHealthDataCommand.get(1));
        break;
      case "getDeviceRealData": // 获取实时数据
        sendByte = BluetoothSendManager.getDeviceRealData((Integer) arguments.get("params"));
        break;
      case "setAQIpack": // 发送AQI数据包
        Map setAQIpackArguments = (HashMap<String,Object>) arguments.get("params");
        // humidity and windDirection arrive as byte arrays, and only the first byte of each is
        // used.
        sendByte = BluetoothSendManager.BLE_COMMAND_a2d_AQI_pack((Integer)setAQIpackArguments.get("aqi"),((byte[])setAQIpackArguments.get("humidity"))[0],((byte[])setAQIpackArguments.get("windDirection"))[0],(Integer)setAQIpackArguments.get("windSpeed"));
        break;
      case "setDeviceMeteorological": // 气象数据
        ArrayList setDeviceMeteorologicalArguments =  (ArrayList) arguments.get("params");
        sendByte = BluetoothSendManager.setDeviceMeteorological((Integer)setDeviceMeteorologicalArguments.get(0),(Integer)setDeviceMeteorologicalArguments.get(1),(Integer)setDeviceMeteorologicalArguments.get(2));
        break;
      case "setDeviceDrinkWaterReminder": // 设置喝水提醒
        HashMap setDeviceDrinkWaterReminderArguments = (HashMap<String,Object>) arguments.get("params");
        sendByte = BluetoothSendManager.setDeviceDrinkWaterReminder(setDeviceDrinkWaterReminderArguments);
        break;
      case "setDeviceSendentaryReminder": // 设置久坐提醒
        HashMap setDeviceSendentaryReminderArguments = (HashMap<String,Object>) arguments.get("params");
        sendByte = BluetoothSendManager.setDeviceSendentaryReminder(setDeviceSendentaryReminderArguments);
        break;
      case "setDeviceGesture": // 设置手势
        ArrayList setDeviceGestureArguments = (ArrayList) arguments.get("params");
        sendByte = BluetoothSendManager.setDeviceGesture((Integer)setDeviceGestureArguments.get(0),(Boolean)setDeviceGestureArguments.get(1),(Boolean)setDeviceGestureArguments.get(2));
        break;
      case "setPhoneSystem": // 设置手机给设备的语言（和hour）
        Map setPhoneSystem = (HashMap<String,Object>) arguments.get("params");
        sendByte = BluetoothSendManager.setSystemUserCommandLanguageCode((Integer)setPhoneSystem.get("language"),(Boolean)setPhoneSystem.get("hour"));
        break;
      case "setDeviceWeatherData": // 天气设置
        HashMap setDeviceWeatherDataArguments = (HashMap<String,Object>) arguments.get("params");
        sendByte = BluetoothSendManager.setDeviceWeatherData(setDeviceWeatherDataArguments);
        break;
      case "setDeviceUnit": // 设置单位
        ArrayList setDeviceUnitCommand= (ArrayList) arguments.get("params");
        sendByte = BluetoothSendManager.setDeviceUnit((Integer)setDeviceUnitCommand.get(0),(Integer)setDeviceUnitCommand.get(1));
        break;
      case "setDeviceDisturb":
        HashMap setDeviceDisturbArguments = (HashMap<String,Object>) arguments.get("params");
        sendByte = BluetoothSendManager.setDeviceDisturb(setDeviceDisturbArguments);
        break;
      case "setCustomizeCommandData":
        ArrayList setCustomizeCommandDataCommand = (ArrayList) arguments.get("params");
        sendByte = BluetoothSendManager.setCustomizeCommandData((Integer)setCustomizeCommandDataCommand.get(0),(Integer)setCustomizeCommandDataCommand.get(1),(byte[])setCustomizeCommandDataCommand.get(2));
        break;
      case "BLE_COMMAND_a2d_setsleeptime_pack":
        ArrayList setsleeptime_packByte = (ArrayList) arguments.get("params");
        sendByte = BluetoothSendManager.BLE_COMMAND_a2d_setsleeptime_pack((Integer)setsleeptime_packByte.get(0),(Integer)setsleeptime_packByte.get(1),(Integer)setsleeptime_packByte.get(2),(Integer)setsleeptime_packByte.get(3),(Integer)setsleeptime_packByte.get(4),(Integer)setsleeptime_packByte.get(5));
        break;
      case "BLE_COMMAND_a2d_getOxygen_pack":// 血氧指令
        sendByte = BluetoothSendManager.BLE_COMMAND_a2d_getOxygen_pack((Integer) arguments.get("params"));
        break;
      case "BLE_COMMAND_a2d_transferData_pack":
        // Sent straight away and returned, so sendByte keeps its previous value.
        ECELLBluetoothManager.getInstance().sendCommandA2D(BluetoothSendManager.BLE_COMMAND_a2d_transferData_pack((byte[])arguments.get("params")));
        return;
      case "BLE_COMMAND_a2d_sendMotionSetting_pack":
        ArrayList sendMotionSettingCommand = (ArrayList) arguments.get("params");
        sendByte = BluetoothSendManager.BLE_COMMAND_a2d_synMotionSetting_pack((Integer)sendMotionSettingCommand.get(0),(Integer)sendMotionSettingCommand.get(1),(Integer)sendMotionSettingCommand.get(2),(Integer)sendMotionSettingCommand.get(3));
        break;
      case "getFirmwareVersion":
        sendByte = BluetoothSendManager.getFirmwareVersion();
        break;
      case "setBindDevice": // 绑定设备
        sendByte = BluetoothSendManager.setBindDevice();
        break;
      case "BLE_COMMAND_a2d_setUnBindDevice_pack": // 解绑设备
        sendByte = BluetoothSendManager.BLE_COMMAND_a2d_setUnBindDevice_pack();
        break;
      case "changeMtu": // 改变MTU
        // Changing the MTU is not a command packet, so nothing is sent after it.
        ecellBluetoothManager.changeMtu((Integer) arguments.get("params"));
        return;
      //升级
      case "jlOTA":
        // OTA is set first, so that scan results during the reconnect are matched instead of being
        // forwarded.
        OTA = true;
        Map<String,Object> OtaData = (HashMap<String,Object>) arguments.get("params");
        // The ECELL link is dropped before the OTA SDK connects to the same device.
        ecellBluetoothManager.disConnectDevice();
        mPath = (String)OtaData.get("path");
        // A new OTAManager is built for each upgrade with the new path; isDevOta and otaFirmware
        // use this instance.
        mOTAManager = new OTAManager(this,mPath);
        mWatchManager = WatchManager.getInstance();
        mBluetoothHelper = BluetoothHelper.getInstance();
        JLLogToast("杰理SDK延时3秒后连接", true );
        // After 3000 ms delayConnect connects through BluetoothHelper and starts the connection
        // checks. The id must be an address that a scan has cached.
        mHandler.postDelayed(delayConnect(scanDeviceCaches.get((String)OtaData.get("id"))),3000);
        return;
      default:
        // Unknown methods throw out of sendData and then out of onMethodCall.
        throw new IllegalStateException("Unexpected value: " + arguments.get("method"));
    }
    // Every case that breaks out of the switch reaches this one send with the packet it built.
    ecellBluetoothManager.sendCommandA2D(sendByte);

  }

  //发送消息到flutter
  private void sendSuccessMsgToEventChannel(Object object) {
    // Checked here to skip the post when nobody listens; the sink is used only on the main thread.
    if (mySink != null) {
      runOnMainThread(
              () -> {
                // Flutter may have stopped listening before a post from another thread runs.
                if (mySink != null) {
                  mySink.success(object);
                }
              });
    }
  }
  // 判断当前线程是否为主线程
  private boolean isMainThread() {
    // True only on the main looper's thread.
    return Looper.myLooper() == Looper.getMainLooper();
  }

  // 将Runnable抛给主线程执行
  private void runOnMainThread(Runnable runnable) {
    // On the main thread the runnable runs at once, before this call returns. Elsewhere it is
    // queued on mHandler and runs later on the main looper.
    if (isMainThread()) {
      runnable.run();
    } else {
      // mHandler is set when the activity is constructed and never cleared, so this check only
      // matters if that field changes.
      if (mHandler != null) {
        mHandler.post(runnable);
      }
    }
  }
}
