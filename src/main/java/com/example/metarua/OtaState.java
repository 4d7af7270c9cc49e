/*
 * Holds an update's progress fields. Each setter returns this, so a state can be built in one
 * chain, such as new OtaState().setState(5).setOtaProgress(40f). Only state has a getter, so state
 * is the only field that code outside the class can read back.
 */
package com.example.metarua;

import com.jieli.jl_bt_ota.model.base.BaseError;

/** Where an update stands, with chained setters. */
public class OtaState {
  private int state;
  private int otaType;
  private float otaProgress;
  private int otaTotal;
  private int otaIndex;
  private String otaFileInfo;
  private int stopResult;
  private BaseError error;

  public int getState() {
    return state;
  }

  public OtaState setState(int state) {
    this.state = state;
    return this;
  }

  public OtaState setOtaType(int otaType) {
    this.otaType = otaType;
    return this;
  }

  public OtaState setOtaProgress(float otaProgress) {
    this.otaProgress = otaProgress;
    return this;
  }

  public OtaState setOtaTotal(int otaTotal) {
    this.otaTotal = otaTotal;
    return this;
  }

  public OtaState setOtaIndex(int otaIndex) {
    this.otaIndex = otaIndex;
    return this;
  }

  public OtaState setOtaFileInfo(String otaFileInfo) {
    this.otaFileInfo = otaFileInfo;
    return this;
  }

  public OtaState setStopResult(int stopResult) {
    this.stopResult = stopResult;
    return this;
  }

  public OtaState setError(BaseError error) {
    this.error = error;
    return this;
  }
}
