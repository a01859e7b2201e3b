/*
 * Checks the edge rules the library rests on. A playlist entry that points at another storage
 * volume is remapped to external storage when a file with the same relative path exists there, and
 * the file is written back, while unfound entries stay. Missing files, empty playlists, unknown
 * names and empty track lists change nothing. Creating an existing playlist neither duplicates nor
 * empties it. setUp writes a.mp3 directly in the root and saves that root.
 */
package de.calbeto.musicfolderplayer;

import static de.calbeto.musicfolderplayer.LibraryTestSupport.*;
import static org.junit.Assert.*;

import android.os.Environment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** The rules the library jobs rest on: storage-path remapping, missing and empty inputs. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root, a;

    @Before
    public void setUp() throws Exception {
        reset();
        root = new File(tmp.getRoot(), "music");
        a = file(root, "a.mp3");
        preferences(root).commit();
    }

    @Test
    public void playlistEntriesOnAnotherStorageAreRemappedAndWrittenBack() throws Exception {
        // Clearing the static cache makes the next read see this test's storage.
        Field cache = PlaylistFiles.class.getDeclaredField("storageRoots"); // read once per process
        cache.setAccessible(true);
        cache.set(null, null);
        File moved = file(Environment.getExternalStorageDirectory(), "Music/b.mp3");
        File m3u = file(new File(context.getExternalFilesDir(null), "playlists"), "old.m3u");
        // After the /storage/1234-ABCD prefix, the first entry matches Music/b.mp3 under external
        // storage; the second matches nothing.
        Files.write(m3u.toPath(), Arrays.asList("#EXTM3U", "/storage/1234-ABCD/Music/b.mp3", "/storage/1234-ABCD/gone.mp3"));
        AppState state = AppState.createInstance(context, handler, false);
        // Remapping already happens while createInstance loads the playlists: the cached playlist
        // lists only the found file.
        assertEquals(Arrays.asList(moved), state.getCachedFolderItem(new File("playlist://old")).files);
        // the missing entry stays in the file
        assertEquals(Arrays.asList("#EXTM3U", moved.getPath(), "/storage/1234-ABCD/gone.mp3"), Files.readAllLines(m3u.toPath()));
    }

    @Test
    public void missingAndEmptyInputsChangeNothing() throws Exception {
        File missing = new File(tmp.getRoot(), "missing.m3u");
        // A missing file gives null from one reader and an empty list from the other.
        assertNull(PlaylistFiles.readPlaylist(missing));
        assertEquals(Collections.emptyList(), PlaylistFiles.readFileList(missing));
        AppState state = AppState.createInstance(context, handler, false);
        File empty = file(tmp.getRoot(), "empty.m3u");
        Files.write(empty.toPath(), Arrays.asList("#EXTM3U", "nowhere.mp3"));
        // None of its entries exists, so the import finishes without creating a playlist.
        state.importPlaylistFile(empty);
        assertTrue(await(HandlerMessage.PLAYLIST_IMPORT_FINISHED));
        assertNull(state.getCachedFolderItem(new File("playlist://empty")));
        FileItem track = state.findFolderItem(a, false, true);
        // Adding to a playlist name that does not exist fails, and so does adding no tracks to an
        // existing one.
        assertFalse(state.addToPlaylist("unknown", Arrays.asList(track), false, null));
        state.createPlaylist("mix");
        assertFalse(state.addToPlaylist("mix", Collections.<FileItem>emptyList(), false, null));
        assertNull(state.getShuffleList(null, false));
        // A null folder gives null; the temporary root, above the configured music root, gives an
        // empty list.
        assertEquals(Collections.emptyList(), state.getShuffleList(tmp.getRoot(), false));
    }

    @Test
    public void creatingAnExistingPlaylistKeepsItOnce() throws Exception {
        AppState state = AppState.createInstance(context, handler, false);
        assertTrue(state.createPlaylist("mix"));
        state.addToPlaylist("mix", Arrays.asList(state.findFolderItem(a, false, true)), false, null);
        // Creating the name again still reports true, but the list keeps one entry and its track.
        assertTrue(state.createPlaylist("mix"));
        assertEquals(Arrays.asList(new File("playlist://mix")), state.playlistFiles);
        assertEquals(Arrays.asList(a), state.getCachedFolderItem(new File("playlist://mix")).files);
    }
}
