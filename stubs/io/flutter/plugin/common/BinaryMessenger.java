package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Flutter's BinaryMessenger, with no codec: channels register their handlers here,
 * and invokeMethod, listen and cancel are the Dart side's one way in (the start command and the
 * tests). Arguments are passed as Flutter's codec delivers them: Integer, Boolean, String, byte[],
 * ArrayList, HashMap.
 */
public class BinaryMessenger {
  /**
   * Flutter's BinaryMessenger is an interface that passes ByteBuffer messages through send and
   * setMessageHandler; this class hands objects straight to these handlers.
   */
  final Map<String, Object> handlers = new HashMap<>();

  /** Hands the method channel's handler a call and returns what it answered. */
  public Reply invokeMethod(String channel, String method, Object arguments) {
    Reply reply = new Reply();
    ((MethodChannel.MethodCallHandler) handlers.get(channel))
            .onMethodCall(new MethodCall(method, arguments), reply);
    return reply;
  }

  /** Listens on the event channel with the Dart side's own sink. */
  public void listen(String channel, EventChannel.EventSink sink) {
    ((EventChannel.StreamHandler) handlers.get(channel)).onListen(null, sink);
  }

  /** Stops listening on the event channel. */
  public void cancel(String channel) {
    ((EventChannel.StreamHandler) handlers.get(channel)).onCancel(null);
  }

  /** The Result a method call answers to. */
  public static class Reply implements MethodChannel.Result {
    public boolean answered;
    public Object value;

    @Override
    public void success(Object result) {
      answered = true;
      value = result;
    }
  }
}
