package de.calbeto.musicfolderplayer;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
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
    private static float leftVolume = 1.0F;
    private static float rightVolume = 1.0F;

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
     * Plays the track from its start; it becomes AppState's current track.
     */
    public void play(FileItem track) {
        stopPlayback();
        AppState state = AppState.getInstanceOrNull();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(track.folder.getAbsolutePath());
            player.prepare();
        } catch (IOException e) {
            AppLog.e("MFP.PlayerService", "Cannot play " + track.folder, e);
            player.release();
            return;
        }
        player.setVolume(leftVolume, rightVolume);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playNext();
            }
        });
        player.start();
        mediaPlayer = player;
        if (wakeLock != null && !wakeLock.isHeld())
            wakeLock.acquire();
        playingTrack = track;
        nextTrack = null;
        if (state != null) {
            state.currentTrack = track;
            state.playbackState = 1;
            state.trackRecentFile(track.folder);
            state.sendMessage(HandlerMessage.START_PROGRESS_TASK);
        }
    }

    /**
     * Plays the track after the current one in its folder, or stops after the last.
     */
    private void playNext() {
        AppState state = AppState.getInstanceOrNull();
        if (nextTrack == null && state != null && playingTrack != null) {
            FileItem folder = state.findFolderItem(playingTrack.folder.getParentFile(), false);
            List<File> files = folder == null ? null : folder.files;
            int index = files == null ? -1 : files.indexOf(playingTrack.folder);
            if (index >= 0 && index + 1 < files.size()) {
                nextTrack = files.get(index + 1);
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

    public static void setPlayerVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(left, right);
        }
    }
}
