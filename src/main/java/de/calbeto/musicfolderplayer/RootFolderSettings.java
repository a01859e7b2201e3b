package de.calbeto.musicfolderplayer;

/**
 * The playback effects kept for one audio root folder; the defaults are those AppState loads for a
 * root folder with nothing saved.
 */
public class RootFolderSettings {
    public boolean advancedEffectsEnabled = false;
    public boolean hz432ModeEnabled = false;
    public boolean pitchCorrectionEnabled = true;
    public float playbackSpeed = 1.0F;
    public float preampFactor = 1.0F;
}
