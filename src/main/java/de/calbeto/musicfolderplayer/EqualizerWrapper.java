/*
 * Wraps an Android Equalizer attached to one audio session. The static block loads the platform
 * class and turns any failure into a RuntimeException, so calling the empty checkAvailable is
 * enough to run that check. Getters catch failures and return fallbacks: an empty range, frequency
 * 0 or five bands. The setters log failures and carry on. After release the field is null, so
 * later calls fail inside their own try blocks and fall back the same way.
 */
package de.calbeto.musicfolderplayer;

import android.media.audiofx.Equalizer;

public class EqualizerWrapper {
    private Equalizer equalizer;

    static {
        try {
            Class.forName("android.media.audiofx.Equalizer");
        }
        catch (Exception cnfe) {
            throw new RuntimeException(cnfe);
        }
    }

    public EqualizerWrapper(int priority, int audioSession){
        equalizer = new Equalizer(priority,audioSession);
    }

    public void release(){
        try {
            equalizer.release();
            equalizer = null;
        } catch (Exception e) {
        }
    }

    public short[] getBandLevelRange() {
        try {
            return equalizer.getBandLevelRange();
        } catch (Exception e) {
            AppLog.e("MFP.EqualizerWrapper","Error while invoking getBandLevelRange()",e);
            // Callers must check the length before reading the minimum and maximum, since the
            // fallback array has no elements.
            return new short[0];
        }
    }

    public int getCenterFrequency(short band) {
        try {
            return equalizer.getCenterFreq(band);
        } catch (Exception e) {
            return 0;
        }
    }

    public short getNumberOfBands(){
        try {
            return equalizer.getNumberOfBands();
        } catch (Exception e) {
            AppLog.e("MFP.EqualizerWrapper","Error while invoking getNumberOfBands()",e);
            // Five is the fallback band count, used when the platform call fails.
            return 5;
        }
    }

    public void setBandLevel(short band,short level) {
        try {
            equalizer.setBandLevel(band,level);
        } catch (Exception e) {
            AppLog.e("MFP.EqualizerWrapper","Error while setting band level",e);
        }
    }

    public void setEnabled(boolean on) {
        try {
            equalizer.setEnabled(on);
        } catch (Exception e) {
            AppLog.e("MFP.EqualizerWrapper","Error while enabling equalizer",e);
        }
    }


    public static void checkAvailable() {
    }
}
