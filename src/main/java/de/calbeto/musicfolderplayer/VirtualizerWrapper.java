/*
 * Wraps an Android Virtualizer attached to one audio session. Like the equalizer wrapper, its
 * static block turns a missing platform class into a RuntimeException, and the empty
 * checkAvailable triggers that check. release, setEnabled and setStrength swallow any exception
 * without logging. After release the field is null, so later setter calls do nothing.
 */
package de.calbeto.musicfolderplayer;

import android.media.audiofx.Virtualizer;

public class VirtualizerWrapper {
    private Virtualizer virtualizer;




    static {
        try {
            Class.forName("android.media.audiofx.Virtualizer");
        }
        catch (Exception cnfe) {
            throw new RuntimeException(cnfe);
        }
    }

    public static void checkAvailable() {
    }

    public VirtualizerWrapper(int priority, int audioSession){
        virtualizer = new Virtualizer(priority,audioSession);
    }

    public void release(){
        try {
            virtualizer.release();
            virtualizer = null;
        } catch (Exception e) {
        }
    }


    public void setEnabled(boolean on){
        try {
            virtualizer.setEnabled(on);
        } catch (Exception e) {
        }
    }

    public void setStrength(short strength) {
        try {
            virtualizer.setStrength(strength);
        } catch (Exception e) {
        }
    }
}
