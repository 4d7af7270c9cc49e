package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

/** Part of the replacement of the chip maker's update SDK: how a firmware update goes. */
public interface IUpgradeCallback {
  void onStartOTA();

  /** The watch restarts and must be connected again before the update goes on. */
  void onNeedReconnect(String addressOrTag, boolean isNewReconnectWay);

  void onProgress(int type, float progress);

  void onStopOTA();

  void onCancelOTA();

  void onError(BaseError error);
}
