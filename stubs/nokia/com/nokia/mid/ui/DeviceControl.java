package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl (a phone's backlight control),
 * which no registry serves: only the member the app calls, doing nothing, as a
 * phone without a controllable backlight would.
 */
public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
