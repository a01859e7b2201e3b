package de.calbeto.musicfolderplayer;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The storage helper FolderScanner uses on API 30 and later, where a plain file
 * walk may not see every file: it answers from the audio files of MediaStore. Where MediaStore
 * knows nothing, the callers fall back to java.io.File.
 */
public class StorageHelper {

    private final Context context;
    private final AppState state;

    private StorageHelper(Context context, AppState state) {
        this.context = context.getApplicationContext();
        this.state = state;
    }

    public static StorageHelper createSafHelper(Context context, AppState state) {
        return new StorageHelper(context, state);
    }

    /**
     * True when the scan this helper serves was aborted or background work was stopped.
     */
    public boolean isStopped() {
        return state != null && (state.libraryLoadAborted || !state.backgroundWorkActive);
    }

    public boolean isFileViaSaf(File file) {
        return !queryAudio(MediaStore.Audio.Media.DATA + " = ?", file.getAbsolutePath()).isEmpty();
    }

    /**
     * The folders below the given one that directly hold audio files MediaStore knows.
     */
    public List<File> listMediaDirectories(File folder) {
        Set<File> folders = new LinkedHashSet<File>();
        for (MediaEntry entry : queryBelow(folder)) {
            folders.add(entry.file.getParentFile());
        }
        return new ArrayList<File>(folders);
    }

    /**
     * The audio files directly in the folder.
     */
    public List<File> listMediaFiles(File folder) {
        List<File> files = new ArrayList<File>();
        for (MediaEntry entry : queryBelow(folder)) {
            if (folder.equals(entry.file.getParentFile())) {
                files.add(entry.file);
            }
        }
        return files;
    }

    /**
     * The audio files in the folder and all its subfolders.
     */
    public List<File> listMediaFilesInFolder(File folder) {
        List<File> files = new ArrayList<File>();
        for (MediaEntry entry : queryBelow(folder)) {
            files.add(entry.file);
        }
        return files;
    }

    public Long getMediaId(File file) {
        List<MediaEntry> entries = queryAudio(MediaStore.Audio.Media.DATA + " = ?", file.getAbsolutePath());
        return entries.isEmpty() ? null : entries.get(0).id;
    }

    /**
     * The modification time MediaStore holds, in milliseconds, or null when it has none.
     */
    public Long getLastModified(File file) {
        List<MediaEntry> entries = queryAudio(MediaStore.Audio.Media.DATA + " = ?", file.getAbsolutePath());
        return entries.isEmpty() || entries.get(0).modifiedSeconds == null ? null : entries.get(0).modifiedSeconds * 1000L;
    }

    private List<MediaEntry> queryBelow(File folder) {
        String path = folder.getAbsolutePath().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        return queryAudio(MediaStore.Audio.Media.DATA + " LIKE ? ESCAPE '\\'", path + "/%");
    }

    private List<MediaEntry> queryAudio(String selection, String argument) {
        List<MediaEntry> entries = new ArrayList<MediaEntry>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_MODIFIED},
                    selection, new String[] {argument}, MediaStore.Audio.Media.DATA);
            while (cursor != null && cursor.moveToNext()) {
                entries.add(new MediaEntry(cursor.getLong(0), new File(cursor.getString(1)), cursor.isNull(2) ? null : cursor.getLong(2)));
            }
        } catch (RuntimeException e) {
            AppLog.warn("MFP.StorageHelper", "MediaStore query failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entries;
    }

    private static class MediaEntry {
        final long id;
        final File file;
        final Long modifiedSeconds;

        MediaEntry(long id, File file, Long modifiedSeconds) {
            this.id = id;
            this.file = file;
            this.modifiedSeconds = modifiedSeconds;
        }
    }
}
