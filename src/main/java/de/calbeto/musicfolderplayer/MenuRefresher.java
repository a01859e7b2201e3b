/*
 * Asks the activity to invalidate its options menu so that the menu is rebuilt.
 */
package de.calbeto.musicfolderplayer;

import android.app.Activity;

public class MenuRefresher {

    public void refreshOptionsMenu(Activity activity) {
        activity.invalidateOptionsMenu();
    }
}
