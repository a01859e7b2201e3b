/*
 * Plain mutable record of a list entry, a file position, a timestamp and playback flags. Its
 * toString labels the record PlayHistoryEntry and puts an "is" prefix on the two flags.
 */
package de.calbeto.musicfolderplayer;

public class NavigationEntry {
	public FileItem listEntity;
	public int filePosition;
	public long timestamp;
	public boolean favoritesPlaying;
	public boolean playlistPlaying;
	public FileItem playingPlaylist;

	
	@Override
	public String toString() {
		return "PlayHistoryEntry{" +
				"listEntity=" + listEntity +
				", filePosition=" + filePosition +
				", timestamp=" + timestamp +
				", isFavoritesPlaying=" + favoritesPlaying +
				", isPlaylistPlaying=" + playlistPlaying +
				", playingPlaylist=" + playingPlaylist +
				'}';
	}
}
