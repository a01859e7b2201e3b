/*
 * Exports the app preferences to the file named in the broadcast's filename extra, creating
 * missing parent folders first. A missing extra or an empty name does nothing.
 */
package de.calbeto.musicfolderplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

public class ExportPreferencesReceiver extends BroadcastReceiver {
	
	public ExportPreferencesReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String filePath;
		File file;
		AppLog.debug("MFP.ExportPreferencesReceiver", "onReceive called");
		if(intent != null) {
			if(intent.hasExtra("filename")) {
				filePath = intent.getStringExtra("filename");
				if(filePath.length() == 0)
					return;
				file = new File(filePath);
				// A bare name such as prefs.txt has no parent, so no folder is created and the
				// path stays relative.
				if(file.getParentFile() != null)
					file.getParentFile().mkdirs();
				AppLog.info("MFP.ExportPreferencesReceiver", "Exporting MusicFolderPlayer preferences to file: " + file.getAbsolutePath());
				AppState.exportPreferences(context, file);
				AppLog.info("MFP.ExportPreferencesReceiver", "Exporting MusicFolderPlayer preferences successfully finished. File: " + file.getAbsolutePath());
			}
		}

	}
}
