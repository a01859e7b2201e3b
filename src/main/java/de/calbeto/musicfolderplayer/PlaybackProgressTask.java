/*
 * doInBackground reads the duration once and loops until the sampled position reaches it. It stops
 * early on a thread interrupt or the first failed poll, and only samples while playback is active,
 * so a paused track keeps the loop waiting. onProgressUpdate shares AppState with the rest of the
 * player: it reads and writes lastPromptTime, adShowing, isDialogOpen and the ad protection
 * fields, and calls saveLastPlayed on the service. setViews retargets the UI references of a
 * running task, and the null checks in onProgressUpdate let it run while they are absent.
 */
package de.calbeto.musicfolderplayer;

import android.os.AsyncTask;
import android.widget.TextView;

import com.rey.material.widget.Slider;

/**
 * Polls the player about once a second in the background and pushes the position to the UI thread.
 * The UI side also handles periodic ad prompts, the end of the ad protection period and saving
 * the last played position.
 */
public class PlaybackProgressTask extends AsyncTask<PlayerService, Integer, Void> {

    private Slider positionSlider;
    private Slider miniPositionSlider;
    private TextView elapsedText;
    private TextView durationText;
    private FolderBrowser browser;
    private PlayerService playerService;
    private AppState playerState;

    public PlaybackProgressTask(Slider positionSlider,Slider miniPositionSlider, TextView elapsedText, TextView durationText,FolderBrowser browser,PlayerService  playerService,AppState playerState) {
        super();
        this.positionSlider = positionSlider;
        this.miniPositionSlider = miniPositionSlider;
        this.elapsedText = elapsedText;
        this.durationText = durationText;
        this.browser = browser;
        this.playerService = playerService;
        this.playerState = playerState;
        this.lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Whole hours, minutes and seconds are taken off in turn. For example, 3725000 ms gives 1 h,
     * 125000 ms left, 2 min, 5 s, so "1:02:05"; 65000 ms gives "1:05".
     */
    public static String formatTime(int iTime) {
        int hours = iTime / 3600000;
        int rest = iTime - hours * 3600000;
        int mins = rest / 60000;
        int secs = (rest - mins * 60000) / 1000;

        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, mins, secs);
        }

        return String.format("%d:%02d", mins, secs);
    }

    /**
     * Both intervals are in milliseconds and are checked only when a position arrives, about once
     * per second, so they are reached at that granularity.
     */
    private static int SAVE_INTERVAL_MS = 10000;
    private static int REFRESH_INTERVAL_MS = 4000;
    /**
     * Starts at 0, so the first update always runs the refresh block.
     */
    private long lastRefreshTime;
    private long lastSaveTime;

    @Override
    protected Void doInBackground(PlayerService... mpArr) {
        try {
            PlayerService mp = mpArr[0];

            if (mp == null) {
                return null;
            }



            Integer pos = 0;
            // The duration is fetched once; a duration change during playback does not affect when
            // the loop ends.
            for (int dur = mp.getDuration(); pos < dur; ) {
                boolean failed = false;
                try {
                    if (mp.isPlaying()) {
                        pos = mp.getCurrentPosition();
                        if (pos != null) {
                            publishProgress(pos);
                            // Play time is counted once per poll, skipping position 0.
                            if(pos!=0){
                                playerState.trackPlayTime();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return null;
                }
                // stop polling after an error
                if (failed) {
                    return null;
                }
            }

        } catch (Exception e) {
            AppLog.e("MFP.MusicPlayerProgTask","Unexpected Exception in doInBackground: ", e);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... pos) {
        // The views can be null, and the update is then skipped entirely.
        if (elapsedText == null || browser == null) {
            return;
        }

        // While the service reports seeking, the whole update is skipped, including the ad and
        // save timers.
        if (playerService != null && playerService.seeking) {



            return;
        }
        try {
            elapsedText.setText(formatTime(pos[0]));
            if (positionSlider != null) {
                positionSlider.setValue(pos[0], false);
            }


            if (miniPositionSlider != null) {
                miniPositionSlider.setValue(pos[0],false);
            }
            if (durationText != null) {
                durationText.setText(formatTime(playerService.getDuration()));
            }


            long  now = System.currentTimeMillis();
              if ((now - this.lastRefreshTime) > REFRESH_INTERVAL_MS)
            {

                this.lastRefreshTime = now;
                // The first refresh only sets lastPromptTime to now, so the 1000 ms check fails on
                // that pass and the first prompt waits for a later refresh, about 4 s on.
                if(playerState.lastPromptTime==null){
                    playerState.lastPromptTime = now;
                }

                boolean adPrompted = false;

                // With no ad showing and no dialog open, the 1 s threshold is always passed after
                // the first refresh, so ads are requested on every refresh, about every 4 s.
                // Otherwise the service waits 150000 ms and also tries an interstitial.
                if(!playerState.adShowing && !playerState.isDialogOpen){
                    if((now - playerState.lastPromptTime)>=1000){
                        playerState.lastPromptTime = now;
                        browser.showAds();
                        adPrompted = true;
                    }
                }else{
                    // retry after 2.5 minutes
                    if((now - playerState.lastPromptTime)>=150000){
                        playerState.lastPromptTime = now;
                        browser.showAds();
                        browser.maybeShowInterstitialAd();
                        adPrompted = true;
                    }

                }


                // Expiry is checked only on refreshes that did not prompt. Protection ends once
                // more than adProtectionDuration has passed since adProtectionTimestamp; the state
                // is then saved and ads are shown again if adShowing is set.
                if(!adPrompted && playerState.adProtectionActive){
                    long now1 = System.currentTimeMillis();
                    long lastCheckTime = playerState.adProtectionTimestamp;
                    long interval = playerState.adProtectionDuration;
                    if ((now1 - lastCheckTime) > interval){
                        playerState.adProtectionActive = false;
                        playerState.adProtectionStart = -1;
                        playerState.saveAdProtection();
                        if(playerState.adShowing){
                            browser.showAds();
                        }
                    }
                }

            }

            // lastSaveTime is set in the constructor, so the first save comes at least 10 s after
            // the task is created.
            if((now-lastSaveTime)>SAVE_INTERVAL_MS){
                lastSaveTime = now;
                playerService.saveLastPlayed();
            }
        }
        catch (Exception e){
            AppLog.e("MFP.MusicPlayerProgTask","Unexpected Exception in onProgressUpdate: ", e);
        }

    }

    public void setViews(Slider positionSlider, Slider miniPositionSlider, TextView elapsedText, TextView durationText) {
        this.positionSlider = positionSlider;
        this.miniPositionSlider = miniPositionSlider;
        this.elapsedText = elapsedText;
        this.durationText = durationText;
    }

}
