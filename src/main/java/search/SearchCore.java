/*
 * Searches for folders and audio files whose names or tags match a query, and writes each hit as a
 * row into the content provider set by setUri. Callers set the uri, query and limit before search,
 * which first ranks folder names from the shared app state and then, if still below the limit,
 * scans media store tags. One set of inserted files passes through both steps so no file is
 * inserted twice. resultCount counts inserts toward the limit until clearResults resets it and
 * deletes the rows.
 */
package search;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;

import de.calbeto.musicfolderplayer.AppLog;
import de.calbeto.musicfolderplayer.AppState;
import de.calbeto.musicfolderplayer.FileItem;
import de.calbeto.musicfolderplayer.search.SearchResultsProvider;
import de.calbeto.musicfolderplayer.search.SearchSuggestionsProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class SearchCore {
	private static final String TAG = "MFP.SearchCore";

	private Uri uri;
	private Context context;
	private List<String> tokens;
	private String query;
	/**
	 * Rows inserted since construction or the last clearResults; both search steps compare it with
	 * limit.
	 */
	private int resultCount = 0;

	/**
	 * With limit left at -1, every resultCount >= limit test is true at once, so only prefix
	 * matches from the folder walk are inserted and the media store step is skipped.
	 */
	private int limit = -1;
	private long timeoutMillis = -1;
	private long startTime;

	public SearchCore(Context context) {
		this.context = context;
	}

	/**
	 * Splits on spaces, hyphens and underscores and keeps only tokens longer than one character;
	 * returns null unless at least two remain, which turns off token matching. Example: "rock-n
	 * roll" gives [rock, roll], while "the x" leaves only [the] and so null.
	 */
	private List<String> tokenize(String query) {
		List<String> tokens = new ArrayList<String>();
		StringTokenizer tokenizer = new StringTokenizer(query, " -_");
		while (tokenizer.hasMoreElements()) {
			String token = tokenizer.nextToken().trim();
			if (token.length() > 1) {
				tokens.add(token);
			}
		}
		if (tokens.size() < 2) {
			return null;
		}
		return tokens;
	}

	/**
	 * Counts the hit first, then fills columns for whichever provider uri is set, compared by
	 * reference; TYPE is 0 for a directory and 1 otherwise, and any other uri gets an empty row.
	 */
	private void insertResult(File file) {
		AppLog.debug(TAG, "insertResult " + file.getAbsolutePath());
		resultCount++;
		ContentValues cv = new ContentValues();
		if (uri == SearchResultsProvider.CONTENT_URI) {
			cv.put("NAME", file.getName());
			cv.put("PATH", file.getAbsolutePath());
			cv.put("TYPE", (file.isDirectory() ? 0 : 1));
		} else if (uri == SearchSuggestionsProvider.CONTENT_URI) {
			cv.put(SearchManager.SUGGEST_COLUMN_ICON_1,
					file.isDirectory() ? 2131230900
							: 2131230967);
			cv.put(SearchManager.SUGGEST_COLUMN_TEXT_1, file.getName());
			cv.put(SearchManager.SUGGEST_COLUMN_TEXT_2, file.getAbsolutePath());
			cv.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA,
					file.getAbsolutePath());
		}
		context.getContentResolver().insert(uri, cv);
	}

	// 1: name starts with query, 2: name contains query,
	// 3: name contains all tokens, 4: name contains some token, 0: no match
	private int matchRank(String nodeName, String query, List<String> tokens) {
		// query is already lowercased by setQuery; only the name is lowercased here. Example with
		// tokens [rock, roll]: "Best Of Rock" fails both substring checks, contains rock but not
		// roll, and so ranks 4.
		if (nodeName == null || query == null || nodeName.length() == 0
				|| query.length() == 0) {
			return 0;
		}
		nodeName = nodeName.toLowerCase();
		if (nodeName.startsWith(query)) {
			return 1;
		}
		if (nodeName.contains(query)) {
			return 2;
		}
		if (tokens == null) {
			return 0;
		}
		boolean allContained = true;
		boolean oneContained = false;
		for (String token : tokens) {
			if (!nodeName.contains(token)) {
				allContained = false;
			} else {
				oneContained = true;
			}
		}
		if (allContained) {
			return 3;
		} else if (oneContained) {
			return 4;
		}
		return 0;
	}

	/**
	 * For each music or podcast row, only the first of artist, album and title that contains query
	 * is used. A prefix match is inserted at once. Other matches wait in deferredFiles until the
	 * cursor is done.
	 */
	private void searchMediaStore(Set<File> metadataFolders) {
		List<File> deferredFiles = new ArrayList<File>();

		Cursor cursor = null;
		try {
			String[] columns = new String[] { Audio.AudioColumns.TITLE,
					Audio.AudioColumns.ALBUM, Audio.AudioColumns.ARTIST,
					Audio.AudioColumns.DURATION, Audio.AudioColumns.SIZE,
					Audio.AudioColumns.DATA };

			// Only rows flagged as music or podcast are read; the scan needs the path, artist,
			// album and title columns, and a missing one throws into the catch below.
			String where = Audio.AudioColumns.IS_MUSIC + " = 1 OR "
					+ Audio.AudioColumns.IS_PODCAST + " = 1";
			cursor = context.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, where,
					null, null);

			int pathIdx = cursor.getColumnIndexOrThrow(Audio.AudioColumns.DATA);
			int artistIdx = cursor
					.getColumnIndexOrThrow(Audio.AudioColumns.ARTIST);
			int albumIdx = cursor
					.getColumnIndexOrThrow(Audio.AudioColumns.ALBUM);
			int titleIdx = cursor
					.getColumnIndexOrThrow(Audio.AudioColumns.TITLE);

			boolean finished = false;
			if (cursor.moveToFirst()) {
				do {
					// Checked before each row, so the scan stops as soon as the limit is hit and
					// the deferred files are then dropped.
					if (resultCount >= limit) {
						finished = true;
						break;
					}
					String artist = cursor.getString(artistIdx);
					// Artist is tried first, then album, then title; a field is only looked at
					// when the ones before it are null or do not contain the query.
					if (artist != null
							&& artist.toLowerCase().contains(query)) {
						File file = new File(cursor.getString(pathIdx));
						if (!metadataFolders.contains(file)) {
							if (artist.toLowerCase().startsWith(query)) {
								insertResult(file);
								metadataFolders.add(file);
							} else {
								deferredFiles.add(file);
							}
						}
					} else {
						String album = cursor.getString(albumIdx);
						if (album != null
								&& album.toLowerCase().contains(query)) {
							File file = new File(cursor.getString(pathIdx));
							if (!metadataFolders.contains(file)) {
								if (album.toLowerCase().startsWith(query)) {
									insertResult(file);
									metadataFolders.add(file);
								} else {
									deferredFiles.add(file);
								}
							}
						} else {
							String title = cursor.getString(titleIdx);
							if (title != null
									&& title.toLowerCase().contains(query)) {
								File file = new File(cursor.getString(pathIdx));
								if (!metadataFolders.contains(file)) {
									if (title.toLowerCase().startsWith(query)) {
										insertResult(file);
										metadataFolders.add(file);
									} else {
										deferredFiles.add(file);
									}
								}
							}
						}
					}
				} while (cursor.moveToNext());
			}
			// Deferred files are inserted in cursor order, each checked again against the set
			// because one path may have been queued or inserted more than once.
			if (!finished) {
				for (File file : deferredFiles) {
					if (resultCount >= limit) {
						finished = true;
						break;
					}
					if (!metadataFolders.contains(file)) {
						insertResult(file);
						metadataFolders.add(file);
					}
				}
			}

		} catch (Exception e) {
		} finally {
			// Any exception, including one from a null cursor, ends the scan quietly with the rows
			// already inserted; the cursor is closed in every case.
			if (cursor != null) {
				cursor.close();
				cursor.deactivate();
				cursor = null;
			}
		}
	}

	/**
	 * Rank 1 is inserted during the walk. containsQuery gets rank 2, containsAllTokens rank 3 and
	 * containsSomeToken rank 4, and these are inserted in that order afterwards.
	 */
	private void searchIndex(Set<File> metadataFolders) {

		AppState appState = AppState.getInstanceOrNull();
		if (appState == null) {
			return;
		}

		if (query == null || query.length() == 0) {
			return;
		}
		int rank;

		Map<File, FileItem> mediaFoldersMap = appState.getFolderMap();
		if (mediaFoldersMap == null) {
			return;
		}

		Set<File> mediaFolders = mediaFoldersMap.keySet();
		if (mediaFolders == null) {
			return;
		}
		// Iterates the live key set of the shared folder map, so a change to the map during the
		// walk can throw ConcurrentModificationException, which search handles.
		Iterator<File> iterator = mediaFolders.iterator();

		List<File> containsQuery = new ArrayList<File>();
		List<File> containsAllTokens = new ArrayList<File>();
		List<File> containsSomeToken = new ArrayList<File>();

		while (iterator.hasNext()) {
			// Hitting the limit or the timeout returns at once, so files already queued in the
			// three rank lists are never inserted.
			if (limit > 0 && resultCount >= limit || timeoutMillis > 0
					&& System.currentTimeMillis() - startTime > timeoutMillis) {
				return;
			}
			File media = iterator.next();
			if (media == null) {
				continue;
			}
			String name = media.getName();
			// The four special view names and playlist paths are not ranked, nor are files already
			// inserted.
			if (name.equals("____FLAT_VIEW____")) {
				continue;
			}
			if (name.equals("____GROUPED_VIEW____")) {
				continue;
			}
			if (name.equals("____FAVORITES_VIEW____")) {
				continue;
			}
			if (name.equals("____PLAYLISTS_VIEW____")) {
				continue;
			}
			if (media.getAbsolutePath().startsWith("/playlist:/")) {
				continue;
			}
			if (metadataFolders.contains(media)) {
				continue;
			}

			rank = matchRank(media.getName(), query, tokens);
			if (rank == 0) {
				continue;
			}
			if (rank == 1) {
				insertResult(media);
				metadataFolders.add(media);
			} else if (rank == 2) {
				containsQuery.add(media);
			} else if (rank == 3) {
				containsAllTokens.add(media);
			} else if (rank == 4) {
				containsSomeToken.add(media);
			}
		}
		// finished carries an early stop from one list to the next, so a limit hit in an earlier
		// list skips the later ones.
		boolean finished = false;

		for (File file : containsQuery) {
			if (resultCount >= limit) {
				finished = true;
				break;
			}
			if (!metadataFolders.contains(file)) {
				insertResult(file);
				metadataFolders.add(file);
			}
		}
		if (!finished) {
			for (File file : containsAllTokens) {
				if (resultCount >= limit) {
					finished = true;
					break;
				}
				if (!metadataFolders.contains(file)) {
					insertResult(file);
					metadataFolders.add(file);
				}
			}
		}

		if (!finished) {
			for (File file : containsSomeToken) {
				if (resultCount >= limit) {
					finished = true;
					break;
				}
				if (!metadataFolders.contains(file)) {
					insertResult(file);
					metadataFolders.add(file);
				}
			}
		}
	}

	/**
	 * Deletes every row at the uri and returns the count the provider reports; uri must be set
	 * first.
	 */
	public int clearResults() {
		resultCount = 0;
		return context.getContentResolver().delete(uri, null, null);
	}

	public void search() {
		// The same set goes to the retry and to the media store step, so nothing inserted earlier
		// is inserted again.
		HashSet<File> metadataFolders = new HashSet<File>();
		try {
			searchIndex(metadataFolders);
		} catch (ConcurrentModificationException e) {
			// After a concurrent change to the folder map, waits two seconds and walks it once
			// more; resultCount is kept, and a second failure is ignored.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
			}
			try {
				searchIndex(metadataFolders);
			} catch (ConcurrentModificationException e1) {
				// ignore this
			}
		}

		if (resultCount < limit) {
			searchMediaStore(metadataFolders);
		}

	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setQuery(String query) {
		if (query == null) {
			query = "";
		}
		// Lowercased and trimmed once here so matching only lowercases names and tags; tokens come
		// from the cleaned query.
		this.query = query.toLowerCase().trim();
		tokens = tokenize(this.query);
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public void markStart() {
		startTime = System.nanoTime();
	}
}
