package de.calbeto.musicfolderplayer;

/**
 * The tracks queued to play next. AppState keeps one; nothing fills it yet.
 */
public class PlaybackQueue {
}
