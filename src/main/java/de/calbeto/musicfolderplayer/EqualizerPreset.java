package de.calbeto.musicfolderplayer;

/**
 * One equalizer preset: its key, the name shown and a level per band.
 */
public class EqualizerPreset {
    public String name;
    public String displayName;
    public short[] bandLevels;
    public boolean isCustom;
}
