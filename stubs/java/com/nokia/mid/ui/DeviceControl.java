package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's device control, which no registry serves: there is no
 * vibration motor here, so each request is reported on standard output instead.
 */
public class DeviceControl {

    public static void startVibra(int strength, long duration) {
        System.out.println("DeviceControl.startVibra(" + strength + ", " + duration + ")");
    }
}
