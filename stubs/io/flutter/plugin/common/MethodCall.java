package io.flutter.plugin.common;

/** Stand-in for Flutter's MethodCall: the method's name and its decoded arguments. */
public class MethodCall {
  /**
   * Unlike Flutter's MethodCall, this class has no argument(key) accessor.
   */
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }
}
