/*
 * Holds settings as four name-to-value maps, one per value type; the SerializedName annotations
 * fix the JSON keys that Gson reads and writes.
 */
package de.calbeto.musicfolderplayer;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class SettingsData {

    @SerializedName("integers")
    public Map<String, Integer> integerValues;
    @SerializedName("floats")
    public Map<String, Float> floatValues;
    @SerializedName("strings")
    public Map<String, String> stringValues;
    @SerializedName("booleans")
    public Map<String, Boolean> booleanValues;

    /**
     * Starts with four empty maps so that values can be stored at once.
     */
    public SettingsData(Integer versionCode, String versionName) {
        this.integerValues = new HashMap<>();
        this.floatValues = new HashMap<>();
        this.stringValues = new HashMap<>();
        this.booleanValues = new HashMap<>();

    }


}
