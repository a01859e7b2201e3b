package de.calbeto.musicfolderplayer;

import android.os.Handler;

import java.io.File;

/**
 * Loads one folder off the main thread and posts FOLDER_PLAY_MODE_FIRST_FILE_AVAILABLE when done.
 */
public class FolderLoaderThread extends Thread {

    private AppState app;
    private File folder;

    public FolderLoaderThread(AppState app, Handler handler, File folder) {
        this.app = app;
        this.folder = folder;
    }

    @Override
    public void run() {
        // Polls every 100 ms until the running load ends; an interrupt stops the wait early. The
        // check and set of loading are one step under the lock, so only one thread proceeds.
        synchronized (FolderLoaderThread.class) {
            if (app.loading) {
                app.waitingForLoad=true;
                while (app.loading) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                app.waitingForLoad=false;
            }
            app.loading = true;
        }
        app.loadedFolder = app.getFolderScanner().loadFolder(folder, false);
        app.loading = false;
        app.sendMessage(HandlerMessage.FOLDER_PLAY_MODE_FIRST_FILE_AVAILABLE);

    }

}
