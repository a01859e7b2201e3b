/*
 * Turns a matching broadcast into a wakelock message on the handler that the app registers through
 * setHandler.
 */
package de.calbeto.musicfolderplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class AlarmReceiver extends BroadcastReceiver {

	private static Handler handler = null;
	
	public static void setHandler(Handler aHandler) {
		handler = aHandler;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive while no handler is set are dropped.
		if (intent != null && handler != null) {
			if (intent.getAction() != null && intent.getAction().equals("INTENT_SET_ANTI_CUT_OFF_WAKERLOCK")) {
				handler.sendEmptyMessage(HandlerMessage.SET_ANTI_CUT_OFF_WAKELOCK.ordinal());
			}
		}
	}

}
