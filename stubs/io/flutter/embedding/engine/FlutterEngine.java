package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/** Stand-in for Flutter's engine: it runs no Dart, it only holds the messenger of its channels. */
public class FlutterEngine {
  /**
   * Flutter's engine builds this from FlutterJNI and its assets; here it is a plain new object.
   */
  private final DartExecutor dartExecutor = new DartExecutor();

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }
}
