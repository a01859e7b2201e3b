/*
 * Enables or disables the activity's action bar home button, silently ignoring any exception,
 * including one from a missing action bar.
 */
package de.calbeto.musicfolderplayer;

import android.app.Activity;

public class ActionBarHelper {

    public void setHomeButtonEnabled(Activity activity, boolean value) {
        try {
            activity.getActionBar().setHomeButtonEnabled(value);
        } catch (Exception e) {
        }
    }
}
