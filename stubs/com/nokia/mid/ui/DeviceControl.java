/*
 * Stand-in for the vendor's device control (vibrator and lights), which no registry serves: the
 * emulator has neither, so both calls do nothing and throw nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	public static void startVibra(int intensity, long duration) {
	}

	public static void setLights(int light, int level) {
	}
}
