package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The emulator has no
 * backlight, so the call changes nothing.
 */
public class DeviceControl {

	public static void setLights(int num, int level) {
	}
}
