/*
 * Stand-in for the phone's lights and vibrator control (the handset maker's device API), which no
 * package registry serves. It only lets DeviceFeedback run on MicroEmulator: the host has neither
 * lights nor a vibrator, so both calls change nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }
}
