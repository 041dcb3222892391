package com.esri.android.map.event;

import java.io.Serializable;

/** Hears the status of a map or layer: initialized, loaded, or failed with an error code. */
public interface OnStatusChangedListener extends Serializable {

  void onStatusChanged(Object source, STATUS status);

  /** A status and its code; negative codes are errors, a code without a constant of its own falls to a failure. */
  enum STATUS {
    INITIALIZED(1), LAYER_LOADED(2), INITIALIZATION_FAILED(-1000), LAYER_LOADING_FAILED(-4000);

    private final int value;

    STATUS(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    public static STATUS fromInt(int value) {
      return fromInt(value, value <= LAYER_LOADING_FAILED.value ? LAYER_LOADING_FAILED : INITIALIZATION_FAILED);
    }

    public static STATUS fromInt(int value, STATUS otherwise) {
      for (STATUS status : values()) {
        if (status.value == value) {
          return status;
        }
      }
      return otherwise;
    }
  }
}
