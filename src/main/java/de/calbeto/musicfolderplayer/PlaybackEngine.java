package de.calbeto.musicfolderplayer;

import android.content.Context;

import java.io.IOException;

/**
 * Abstraction for a media player.
 */
public interface PlaybackEngine {
    /**
     * Sets the file path used by the following prepare.
     */
    void setDataSource(String path);

    void setVolume(float volume);

    void seekTo(int progress);

    void setStereoVolume(float leftVolume, float rightVolume);

    /**
     * canPitchShift is handed to the engine together with the speed.
     */
    void setPlaybackSpeed(float newSpeed, boolean canPitchShift);

    /**
     * Returns true if playback active
     */
    boolean isPlaying();

    void setDataSourceResource(Context context, int resid);

    /**
     * Returns duration
     */
    int getDuration();

    void setLooping(boolean loop);

    /**
     * Returns playing position
     */
    int getCurrentPosition();

    /**
     * Returns AudioSessionId (int)
     */
    int getAudioSessionId();

    void pause();

    /**
     * Failable.
     *
     * @throws IOException
     */
    void prepare() throws IOException;

    /**
     * Frees the engine; it should not be used after this.
     */
    void release();

    void reset();

    void start();

    void stop();
}
