package de.calbeto.musicfolderplayer;

/**
 * Tells whether the platform PresetReverb is there.
 */
public class PresetReverbWrapper {

    static {
        try {
            Class.forName("android.media.audiofx.PresetReverb");
        }
        catch (Exception cnfe) {
            throw new RuntimeException(cnfe);
        }
    }

    /**
     * Calling this only triggers the static class check above.
     */
    public static void checkAvailable() {
    }
}
