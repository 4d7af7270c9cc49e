package com.jieli.jl_bt_ota.model.base;

/** Part of the replacement of the chip maker's update SDK: an update's error. */
public class BaseError {
  private final int code;
  private final String message;

  public BaseError(int code, String message) {
    this.code = code;
    this.message = message;
  }

  @Override
  public String toString() {
    return "BaseError{code=" + code + ", message='" + message + "'}";
  }
}
