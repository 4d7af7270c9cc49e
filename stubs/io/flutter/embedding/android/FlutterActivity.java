package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Stand-in for Flutter's FlutterActivity (Flutter's engine is a host that can't be had here):
 * onCreate builds a FlutterEngine and hands it to configureFlutterEngine, as Flutter's does.
 */
public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Unlike Flutter's onCreate, this sets no FlutterView as the content view.
    flutterEngine = new FlutterEngine();
    configureFlutterEngine(flutterEngine);
  }

  /** Registers nothing by default. */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}
