/*
 * Background task that, while running, sleeps one second and then publishes progress, so that
 * onProgressUpdate calls the service's updateSleepTimer on the UI thread about once a second.
 * setRunning(false) ends the loop after the current sleep; an interrupt, as from cancel(true),
 * ends it at once.
 */
package de.calbeto.musicfolderplayer;

import android.os.AsyncTask;

public class ProgressTicker extends AsyncTask<Void, Void, Void> {

    private PlayerService service;
    private boolean running;

    public ProgressTicker(PlayerService service) {
        this.service = service;
        this.running = true;
    }

    @Override
    protected Void doInBackground(Void... params) {
        while (running) {
            try {
                Thread.sleep(1000);
                publishProgress();
            } catch (InterruptedException e) {
                break;
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... progress) {
        // A null service makes each tick a no-op instead of throwing.
        if (service == null) {
            return;
        }
        service.updateSleepTimer();
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
