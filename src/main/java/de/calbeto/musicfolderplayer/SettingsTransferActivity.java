/*
 * Exports the settings to a new JSON file in the app's external files directory, then returns to
 * the caller a ClipData of FileProvider URIs. The settings file always comes first, followed by
 * the playlist-order file, the favorites file and each entry in the playlists directory, each only
 * if present. Every item carries the file name, an Intent whose action labels its kind, and the
 * URI. It runs entirely in onCreate, ending with RESULT_OK and the clip, or with RESULT_CANCELED
 * when the export fails.
 */
package de.calbeto.musicfolderplayer;

import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsTransferActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedState) {

        super.onCreate(savedState);
        
        AppLog.info("MFP.SettingsTransferActivity", "SettingsTransferActivity called. " +  getIntent().getAction());

        File path = getExternalFilesDir(null);
        // The millisecond timestamp gives each export its own file name.
        String date = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS").format(new Date());
        String fileName = "MusicFolderPlayer_free_" + date + ".json";
        File settingsFile = new File(path, fileName);
        
        // On a failed export the caller gets no data.
        if (!AppState.exportPreferences(this, settingsFile)) {
            setResult(RESULT_CANCELED, null); 
            finish();
            return;
        }        

        Intent intent = null;
        File src = null;

        // The clip's first item is a plain-text marker; the file items are added after it.
        ClipData cd = ClipData.newPlainText("SETTINGS_TRANSFER", "SETTINGS_TRANSFER");
        cd.addItem(new ClipData.Item( settingsFile.getName(), 
            new Intent("SETTINGS"), 
            FileProvider.getUriForFile(this, "de.calbeto.musicfolderplayer.provider", settingsFile)
        ));

        src = new File(path, "playlists.properties");
        if (src.exists()) {
            cd.addItem(new ClipData.Item(src.getName(), 
            new Intent("PLAYLISTS_ORDER"), 
            FileProvider.getUriForFile(this, "de.calbeto.musicfolderplayer.provider", src)
            ));
        }

        // One Intent instance is shared by the favorites item.
        intent = new Intent("FAVORITES");
        src = new File(path, "mfp_favorites.m3u");
        if (src.exists()) {
            cd.addItem(new ClipData.Item(src.getName(), 
            intent, 
            FileProvider.getUriForFile(this, "de.calbeto.musicfolderplayer.provider", src)
            ));
        }

        File dir = new File(path, "playlists");
        if (dir.exists()) {
            // listFiles returns null when the directory cannot be read; an empty directory adds
            // nothing.
            File[] playlists = dir.listFiles();
            if (playlists != null && playlists.length > 0) {
    
                intent = new Intent("PLAYLIST");
                for (File playlist: playlists) {
                    cd.addItem(new ClipData.Item( playlist.getName(), 
                    intent, 
                    FileProvider.getUriForFile(this, "de.calbeto.musicfolderplayer.provider", playlist)
                    ));
                }
            }
        }

        Intent result = new Intent();
        result.setClipData(cd);
        // The grant flags give the receiver read and write access to the URIs in the clip.
        result.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResult(RESULT_OK, result); 
        finish();
    }
}
