// Stand-in for material-dialogs' GravityEnum (com.afollestad:material-dialogs), whose only
// published build needs the pre-AndroidX support library.
package com.afollestad.materialdialogs;

import android.view.Gravity;

/**
 * Only START and CENTER exist here, while the library's enum also has END.
 */
public enum GravityEnum {
    START, CENTER;

    public int getGravityInt() {
        return this == CENTER ? Gravity.CENTER_HORIZONTAL : Gravity.START;
    }
}
