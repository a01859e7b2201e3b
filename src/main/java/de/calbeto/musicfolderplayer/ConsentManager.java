package de.calbeto.musicfolderplayer;

import android.os.Build;

public class ConsentManager {

    private static final ConsentManager INSTANCE = new ConsentManager();

    private boolean xiaomiDevice;


    public static ConsentManager getInstance() {


        return INSTANCE;

    }

    private ConsentManager() {

        // Brand and manufacturer are joined and lowercased, so a match in either field counts.
        final String deviceString = (Build.BRAND + Build.MANUFACTURER).toLowerCase();

        if (deviceString.contains("xiaomi")) {
            xiaomiDevice = true;
        }

    }

    public boolean isXiaomiDevice() {
        return xiaomiDevice;
    }
}
