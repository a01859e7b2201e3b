/*
 * Logs every broadcast it receives: the action and the whole intent at debug level, and each
 * extra's key and value at info level, with no other effect.
 */
package de.calbeto.musicfolderplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class TestReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        AppLog.debug("MFP.TestReceiver", "Action received was: " + action);

        // Extras are null when the intent has none, which skips the loop.
        if (extras != null) {
            for(String key : extras.keySet()) {
                AppLog.info("MFP.TestReceiver", "Bundle: " + key + ": " + extras.get(key));
            }
        }

        AppLog.debug("MFP.TestReceiver", "intent: " + intent);
    }

}
