/*
 * Nothing is asserted here; the printed lines are the output. The class given must extend
 * FlutterActivity.
 */
package com.zalmebex.metauraair;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the app named by -Dapp in Robolectric, its host. For
 * com.zalmebex.metauraair the Dart side listens on flutter_ece/event, printing what reaches it,
 * and scans for 10 s.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws ClassNotFoundException {
    // A class that is not a FlutterActivity makes asSubclass throw ClassCastException.
    Class<? extends FlutterActivity> app = Class.forName(System.getProperty("app", MainActivity.class.getName()))
            .asSubclass(FlutterActivity.class);
    FlutterActivity activity = Robolectric.buildActivity(app).setup().get();
    System.out.println("Started " + app.getName());
    if (activity instanceof MainActivity) {
      BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
      dart.listen("flutter_ece/event", event -> System.out.println("flutter_ece/event: " + event));
      Map<String, Object> arguments = new HashMap<>();
      arguments.put("timeout", 10000);
      dart.invokeMethod("flutter_ece/method", "startScan", arguments);
      // Moving the main looper on by 10 s lets the 10000 ms scan reach its time-out, so its events
      // print before the test ends.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }
  }
}
