package de.calbeto.musicfolderplayer;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Plays the tracks through android.media.MediaPlayer; activities bind to it to control playback.
 */
public class PlayerService extends Service {

    private static MediaPlayer mediaPlayer;
    private static EqualizerWrapper equalizer;
    private static VirtualizerWrapper virtualizer;

    // while set, PlaybackProgressTask leaves the position slider alone
    public boolean seeking;
    private FileItem playingTrack;
    private File nextTrack;
    // made on AlarmReceiver's anti-cut-off message, then held while a track plays
    private PowerManager.WakeLock wakeLock;
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        super.onDestroy();
    }

    /**
     * Plays the track from its start with AppState's effects; it becomes AppState's current track
     * and its folder the last played one.
     */
    public void play(FileItem track) {
        stopPlayback();
        AppState state = AppState.getInstanceOrNull();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(track.folder.getAbsolutePath());
            player.prepare();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            AppLog.e("MFP.PlayerService", "Cannot play " + track.folder, e);
            player.release();
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playNext();
            }
        });
        mediaPlayer = player;
        playingTrack = track;
        nextTrack = null;
        if (state != null) {
            state.updateCurrentRootFolder(track);
            state.setCurrentTrack(track);
            state.sendMessage(HandlerMessage.REFRESH_VISIBLE_LIST_ITEMS);
            state.playbackState = 1;
            state.trackRecentFile(track.folder);
            state.saveLastPlayedFolder(track.folder.getParentFile(), this);
            state.sendMessage(HandlerMessage.START_PROGRESS_TASK);
        }
        applyEffects();
        player.start();
        if (wakeLock != null)
            holdWakeLock();
    }

    /**
     * Plays AppState's next shuffle track while a shuffle mode is set, else the track after the
     * current one in its folder, or stops after the last.
     */
    private void playNext() {
        AppState state = AppState.getInstanceOrNull();
        if (nextTrack == null && state != null && playingTrack != null) {
            if (state.getShuffleMode() != 0) {
                FileItem shuffled = state.getNextShuffleTrack();
                nextTrack = shuffled == null ? null : shuffled.folder;
            } else {
                FileItem folder = state.findFolderItem(playingTrack.folder.getParentFile(), false);
                List<File> files = folder == null ? null : folder.files;
                int index = files == null ? -1 : files.indexOf(playingTrack.folder);
                if (index >= 0 && index + 1 < files.size()) {
                    nextTrack = files.get(index + 1);
                }
            }
        }
        FileItem next = nextTrack == null || state == null ? null : state.findFolderItem(nextTrack, false);
        if (next == null) {
            stopPlayback();
        } else {
            play(next);
        }
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        if (virtualizer != null) {
            virtualizer.release();
            virtualizer = null;
        }
        playingTrack = null;
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        AppState state = AppState.getInstanceOrNull();
        if (state != null) {
            state.playbackState = 0;
            state.sendMessage(HandlerMessage.STOP_PROGRESS_TASK);
        }
    }

    /**
     * The position in ms, or null when nothing plays.
     */
    public Integer getCurrentPosition() {
        return mediaPlayer == null ? null : mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void saveLastPlayed() {
        AppState state = AppState.getInstanceOrNull();
        if (state != null) {
            state.saveLastPlayedPosition(this);
        }
    }

    /**
     * Stops playback once the sleep timer's end has passed.
     */
    public void updateSleepTimer() {
        AppState state = AppState.getInstanceOrNull();
        if (state != null && state.sleepTimerEnd != null && System.currentTimeMillis() >= state.sleepTimerEnd) {
            state.sleepTimerEnd = null;
            stopPlayback();
            state.sendMessage(HandlerMessage.SLEEP_TIMER_FINISHED);
        }
    }

    /**
     * Forgets the track chosen to play next, after the list it came from changed.
     */
    public void resetNextTrack() {
        nextTrack = null;
    }

    /**
     * Stops playback when the given track is the one playing, so its file is let go.
     */
    public void releaseIfCurrent(FileItem track) {
        if (playingTrack != null && track != null && playingTrack.folder.equals(track.folder)) {
            stopPlayback();
        }
    }

    /**
     * Holds a partial wake lock from now on while a track plays, so that playback is not cut off.
     */
    public void holdWakeLock() {
        if (wakeLock == null)
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MFP:playback");
        if (isPlaying() && !wakeLock.isHeld())
            wakeLock.acquire();
    }

    /**
     * Sets the balance; the player gets it times AppState's preamp factor.
     */
    public static void setPlayerVolume(float left, float right) {
        AppState state = AppState.getInstanceOrNull();
        float preamp = state == null ? 1 : state.getPreampFactor();
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(left * preamp, right * preamp);
        }
    }

    /**
     * Hands AppState's effects to the playing player: balance and preamp, speed, pitch (kept with
     * pitch correction, lowered to 432 Hz in 432 Hz mode), the current equalizer preset while
     * eqEnabled and the virtualizer while virtualizerValue is above 0.
     */
    public static void applyEffects() {
        AppState state = AppState.getInstanceOrNull();
        if (mediaPlayer == null || state == null) {
            return;
        }
        SeekBarPreference.applyBalance(state.balance);
        float speed = state.getPlaybackSpeed();
        // PlaybackParams came with API 23; minSdkVersion is 21
        if (Build.VERSION.SDK_INT >= 23) {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed)
                    .setPitch((state.isPitchCorrectionEnabled() ? 1 : speed) * (state.is432HzEnabled() ? 432f / 440f : 1)));
        }
        // the wrappers' constructors pass on a failure to create the effect
        try {
            if (equalizer == null && state.eqEnabled && AppState.equalizerSupported) {
                equalizer = new EqualizerWrapper(0, mediaPlayer.getAudioSessionId());
            }
            if (virtualizer == null && state.virtualizerValue > 0 && AppState.virtualizerSupported) {
                virtualizer = new VirtualizerWrapper(0, mediaPlayer.getAudioSessionId());
            }
        } catch (RuntimeException e) {
            AppLog.e("MFP.PlayerService", "Cannot create the audio effects", e);
        }
        if (equalizer != null) {
            EqualizerPreset preset = state.currentPreset;
            for (short band = 0; preset != null && band < preset.bandLevels.length; band++) {
                equalizer.setBandLevel(band, preset.bandLevels[band]);
            }
            equalizer.setEnabled(state.eqEnabled);
        }
        if (virtualizer != null) {
            virtualizer.setStrength((short) state.virtualizerValue);
            virtualizer.setEnabled(state.virtualizerValue > 0);
        }
    }
}
