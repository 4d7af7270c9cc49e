package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

/** Stand-in for Flutter's DartExecutor: hands out the engine's messenger. */
public class DartExecutor {
  /**
   * Flutter's DartExecutor is itself a BinaryMessenger; here the messenger is a separate object.
   */
  private final BinaryMessenger binaryMessenger = new BinaryMessenger();

  public BinaryMessenger getBinaryMessenger() {
    return binaryMessenger;
  }
}
