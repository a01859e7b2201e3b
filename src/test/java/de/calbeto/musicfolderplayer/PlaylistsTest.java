package de.calbeto.musicfolderplayer;

import static de.calbeto.musicfolderplayer.LibraryTestSupport.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File a, b;
    private AppState state;

    @Before
    public void setUp() throws Exception {
        reset();
        a = file(tmp.getRoot(), "music/x/a.mp3");
        b = file(tmp.getRoot(), "music/x/b.mp3");
        preferences(new File(tmp.getRoot(), "music")).commit();
        state = AppState.createInstance(context, handler, false);
    }

    private List<String> lines(String name) throws Exception {
        // Named playlists are read from getPlaylistsDir(false), while favorites and the order file
        // are read from getPlaylistsDir(true).
        return Files.readAllLines(new File(state.getPlaylistsDir(false), name + ".m3u").toPath());
    }

    private FileItem track(File f) {
        return state.findFolderItem(f, false, true);
    }

    private FileItem playlist(String name) {
        return state.getCachedFolderItem(new File("playlist://" + name));
    }

    @Test
    public void createAndAddSkipsDuplicates() throws Exception {
        assertTrue(state.createPlaylist("mix"));
        assertTrue(state.addToPlaylist("mix", Arrays.asList(track(a), track(b)), false, null));
        // Adding a track that is already present still returns true, and the file keeps a only
        // once.
        assertTrue(state.addToPlaylist("mix", Arrays.asList(track(a)), false, null));
        assertEquals(Arrays.asList("#EXTM3U", a.getPath(), b.getPath()), lines("mix"));
    }

    @Test
    public void removeFromPlaylistSavesTheRest() throws Exception {
        state.createPlaylist("mix");
        state.addToPlaylist("mix", Arrays.asList(track(a), track(b)), false, null);
        assertTrue(state.removeFromPlaylist(playlist("mix"), track(a), null));
        assertEquals(Arrays.asList("#EXTM3U", b.getPath()), lines("mix"));
    }

    @Test
    public void removeTrackFromPlaylistAlsoLeavesFavorites() throws Exception {
        state.createPlaylist("mix");
        state.addToPlaylist("mix", Arrays.asList(track(a)), false, null);
        state.addToFavorites(track(a), null);
        // Removing the track from one playlist also takes it out of favorites, whose file drops
        // back to its header.
        state.removeTrackFromPlaylist(track(a), playlist("mix"));
        assertFalse(playlist("mix").files.contains(a));
        assertFalse(state.isInFavorites(track(a)));
        assertEquals(Arrays.asList("#EXTM3U"),
                Files.readAllLines(new File(state.getPlaylistsDir(true), "mfp_favorites.m3u").toPath()));
    }

    @Test
    public void renameMovesTheFileAndKeepsTheOrder() throws Exception {
        state.createPlaylist("one");
        state.createPlaylist("two");
        // renamePlaylist takes the new name from pendingPlaylistName, so it is set first.
        state.pendingPlaylistName = "three";
        state.renamePlaylist(playlist("one"));
        assertFalse(new File(state.getPlaylistsDir(false), "one.m3u").exists());
        assertNull(playlist("one"));
        // File collapses the double slash, so entries read playlist:/name; one is gone and three
        // follows two.
        assertEquals(Arrays.asList("playlist:/two", "playlist:/three"),
                Files.readAllLines(new File(state.getPlaylistsDir(true), "playlists.properties").toPath()));
        // the same name again keeps the playlist
        state.renamePlaylist(playlist("three"));
        // A rename onto the same name must leave three.m3u in place.
        assertTrue(new File(state.getPlaylistsDir(false), "three.m3u").exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        state.createPlaylist("mix");
        // The file and the cache entry are gone at once; the success message comes through the
        // handler.
        state.deletePlaylist(playlist("mix"));
        assertFalse(new File(state.getPlaylistsDir(false), "mix.m3u").exists());
        assertNull(playlist("mix"));
        assertTrue(await(HandlerMessage.PLAYLIST_DELETION_SUCCESSFUL));
    }

    @Test
    public void importReadsCommentsAndRelativeEntriesAndReportsAnExistingName() throws Exception {
        File m3u = new File(tmp.getRoot(), "music/list.m3u8");
        // The entries are a header, an info comment, a relative path, a blank line and a
        // backslash-separated relative path.
        Files.write(m3u.toPath(), Arrays.asList("#EXTM3U", "#EXTINF:1,A", "x/a.mp3", "", "x\\b.mp3"));
        state.importPlaylistFile(m3u);
        // Relative entries resolve against the playlist's folder, music, and the name comes from
        // the file name without its extension.
        assertEquals(Arrays.asList(a, b), playlist("list").files);
        assertEquals(Arrays.asList("#EXTM3U", a.getPath(), b.getPath()), lines("list"));
        assertTrue(await(HandlerMessage.PLAYLIST_IMPORT_FINISHED));
        state.importPlaylistFile(m3u);
        // Importing the same file again reports the name clash and leaves list in
        // pendingPlaylistName.
        assertTrue(await(HandlerMessage.PLAYLIST_IMPORT_NAME_ALREADY_EXISTS));
        assertEquals("list", state.pendingPlaylistName);
    }

    @Test
    public void loadPlaylistsFollowsThePropertiesOrder() throws Exception {
        state.createPlaylist("one");
        state.createPlaylist("two");
        state.addToPlaylist("one", Arrays.asList(track(b)), false, null);
        reset();
        state = AppState.createInstance(context, handler, false);
        // the playlists view sorts the list it is given at the start; read the files again
        state.loadPlaylists();
        // The expected order, two before one, differs from the order of creation.
        assertEquals(Arrays.asList(new File("playlist://two"), new File("playlist://one")), state.playlistFiles);
        assertEquals(Arrays.asList(b), playlist("one").files);
    }
}
