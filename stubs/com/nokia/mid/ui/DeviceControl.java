package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's DeviceControl (Nokia UI API), which no registry serves:
 * the phone's vibrator is a device, so this one does nothing.
 */
public class DeviceControl {

  public static void startVibra(int frequency, long duration) {
  }
}
