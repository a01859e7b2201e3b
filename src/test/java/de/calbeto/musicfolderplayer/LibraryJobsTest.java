/*
 * Checks library jobs that AppState runs against real files in a temporary music root. These cover
 * favorites kept in an m3u, folder deletion with and without non-audio files, effect settings
 * stored per root, equalizer preset lookup, preferences export and failed import, MediaStore track
 * details and the test broadcast receiver. setUp drops the singleton, writes one track at x/a.mp3,
 * stores the root in preferences and creates an AppState bound to the recording handler.
 * Asynchronous outcomes are observed through await on that handler's messages. Persistence is
 * checked by resetting and building a new instance that must read back from disk.
 */
package de.calbeto.musicfolderplayer;

import static de.calbeto.musicfolderplayer.LibraryTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Favorites, deleting a folder, effects, MediaStore details, preferences export and import, the receivers. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root, a;
    private AppState state;

    @Before
    public void setUp() throws Exception {
        // reset must come first: it supplies the context and handler used below and clears the
        // previous singleton.
        reset();
        root = new File(tmp.getRoot(), "music");
        a = file(root, "x/a.mp3");
        // Committed before createInstance, so the new instance starts with this root.
        preferences(root).commit();
        state = AppState.createInstance(context, handler, false);
    }

    @Test
    public void favoritesAreKeptInTheirPlaylistAcrossARestart() throws Exception {
        FileItem track = state.findFolderItem(a, false, true);
        state.addToFavorites(track, null);
        File m3u = new File(state.getPlaylistsDir(true), "mfp_favorites.m3u");
        // The favorites playlist holds the header line and the track's full path.
        assertEquals(Arrays.asList("#EXTM3U", a.getPath()), Files.readAllLines(m3u.toPath()));
        // Dropping the singleton and creating a new instance forces the favorites to be read back
        // from the m3u.
        reset();
        state = AppState.createInstance(context, handler, false);
        track = state.findFolderItem(a, false, true);
        assertTrue(state.isInFavorites(track));
        // Favorites are removed through the general playlist removal, and the file shrinks back to
        // its header.
        assertTrue(state.removeFromPlaylist(state.favoritesEntry, track, null));
        assertFalse(state.isInFavorites(track));
        assertEquals(Arrays.asList("#EXTM3U"), Files.readAllLines(m3u.toPath()));
    }

    @Test
    public void deleteFolderReportsSuccess() throws Exception {
        state.deleteFolder(new FileItem(a.getParentFile(), 1, root, false), false, null);
        // The outcome arrives as a handler message, so the test waits for it before checking the
        // disk.
        assertTrue(await(HandlerMessage.FOLDER_DELETION_SUCCESSFUL));
        assertFalse(a.getParentFile().exists());
    }

    @Test
    public void folderWithOtherFilesIsDeletedOnlyWhenConfirmed() throws Exception {
        file(root, "x/notes.txt");
        FileItem folder = new FileItem(a.getParentFile(), 1, root, false);
        // Without confirmation, a folder holding a non-audio file is left intact and the handler
        // is asked to confirm.
        state.deleteFolder(folder, false, null);
        assertTrue(await(HandlerMessage.CONFIRM_FOLDER_DELETION_WITH_NON_AUDIO_FILES));
        assertTrue(a.exists());
        // Passing true as the confirmation deletes the folder along with both files.
        state.deleteFolder(folder, true, null);
        assertTrue(await(HandlerMessage.FOLDER_DELETION_SUCCESSFUL));
        assertFalse(a.getParentFile().exists());
    }

    @Test
    public void effectsAreSavedPerRootFolder() throws Exception {
        // Effects are keyed by the current root folder, so it must be set before the setters and
        // again before the getters.
        state.currentRootFolder = root;
        state.set432HzEnabled(true);
        state.setAdvancedEffectsEnabled(true);
        state.setPitchCorrectionEnabled(false);
        state.setPlaybackSpeed(1.5f);
        state.setPreampFactor(0.5f);
        // A fresh instance must read all five values back for this root.
        reset();
        state = AppState.createInstance(context, handler, false);
        state.currentRootFolder = root;
        assertTrue(state.is432HzEnabled());
        assertTrue(state.isAdvancedEffectsEnabled());
        assertFalse(state.isPitchCorrectionEnabled());
        assertEquals(1.5f, state.getPlaybackSpeed(), 0);
        assertEquals(0.5f, state.getPreampFactor(), 0);
        // another root keeps the defaults
        state.currentRootFolder = tmp.getRoot();
        assertEquals(1.0f, state.getPlaybackSpeed(), 0);
    }

    @Test
    public void equalizerPresetsAreFoundByName() {
        assertNotNull(state.eqPresets);
        EqualizerPreset first = state.eqPresets.get(0);
        // The lookup returns the stored preset object itself, not an equal copy.
        assertSame(first, state.findPresetByName(first.name));
        assertNull(state.findPresetByName("no such preset"));
    }

    @Test
    public void theExportReceiverWritesThePreferencesToTheFileNamed() throws Exception {
        // The export folder does not exist yet, so the receiver has to create it in order to write
        // the file.
        File json = new File(tmp.getRoot(), "export/prefs.json");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("fontSize", 23).commit();
        Intent intent = new Intent().putExtra("filename", json.getPath());
        new ExportPreferencesReceiver().onReceive(context, intent);
        // The JSON is checked as text, including the space after the colon.
        assertTrue(new String(Files.readAllBytes(json.toPath())).contains("\"fontSize\": 23"));
    }

    @Test
    public void unreadablePreferencesFileFailsWithoutHarm() {
        // Importing a missing file returns false, and the saved root folder is still in place
        // afterwards.
        assertFalse(state.importPreferences(new File(tmp.getRoot(), "missing.json")));
        assertEquals(root.getPath(), PreferenceManager.getDefaultSharedPreferences(context).getString("audioRootFolder_0", null));
    }

    /** A MediaStore that knows one track, a.mp3, in the folder asked for. */
    public static class Media extends ContentProvider {
        /**
         * Answers every query with one row whose values follow the requested column order;
         * MatrixCursor rejects a row of another length, so the app must ask for exactly seven
         * columns. The path value is the first selection argument with its % replaced by a.mp3.
         */
        public Cursor query(Uri uri, String[] columns, String s, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] {args[0].replace("%", "a.mp3"), "Title", "Album", "Artist", 1000, 3, 7});
            return cursor;
        }
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String s, String[] args) { return 0; }
    }

    @Test
    public void mediaStoreDetailsKeepArtistAndAlbumApart() {
        // Registers the provider under the authority media, where MediaStore queries are resolved.
        Robolectric.buildContentProvider(Media.class).create("media");
        FileItem folder = new FileItem(a.getParentFile(), 1, root, false);
        // The folder's file list is set by hand, and the track's FileItem is put into the folder
        // map, where the details are read back below.
        folder.files = Arrays.asList(a);
        state.getFolderMap().put(a, new FileItem(a, 2, a.getParentFile(), false));
        assertTrue(state.loadTracksFromMediaStore(folder, false));
        // Artist and album must land in their own fields, not swapped.
        assertEquals("Artist", state.findFolderItem(a, false).artist);
        assertEquals("Album", state.findFolderItem(a, false).album);
    }

    @Test
    public void testReceiverLogsTheBroadcastWithItsExtras() {
        // An explicit broadcast with an action and one extra; it is delivered only when the main
        // looper runs.
        context.sendBroadcast(new Intent(context, TestReceiver.class).setAction("check").putExtra("track", "a.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MFP.TestReceiver"))
            logged.add(item.msg);
        // The receiver logs the action, and it logs each extra as key: value.
        assertTrue(logged.containsAll(Arrays.asList("Action received was: check", "Bundle: track: a.mp3")));
    }
}
