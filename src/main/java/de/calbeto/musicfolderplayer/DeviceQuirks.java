/*
 * Keeps one shared instance that, when created, records whether the device brand or manufacturer
 * text contains "xiaomi" in any letter case, and lets callers query the result.
 */
package de.calbeto.musicfolderplayer;

import android.os.Build;

public class DeviceQuirks {

    private static final DeviceQuirks INSTANCE = new DeviceQuirks();

    private boolean xiaomiDevice;


    public static DeviceQuirks getInstance() {


        return INSTANCE;

    }

    private DeviceQuirks() {

        final String deviceString = (Build.BRAND + Build.MANUFACTURER).toLowerCase();

        if (deviceString.contains("xiaomi")) {
            xiaomiDevice = true;
        }

    }

    public boolean isXiaomiDevice() {
        return xiaomiDevice;
    }
}
