/*
 * Tests AppState's shuffle and next-folder logic on seven tracks in two roots: six under one
 * (folders a and b) and one under two. Each test writes the shuffle mode to preferences through
 * start, creates a new AppState, and for modes 2 and 3 waits for SHUFFLE_SCAN_FINISHED before
 * asking for tracks. The tests that check what is kept across a restart call reset and start
 * again, so a second AppState reads what the first one stored.
 */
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ShuffleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File one, two;
    /**
     * Indexes 0 to 2 are in one/a, 3 to 5 in one/b and 6 in two/c; the tests pick tracks and
     * folders by these positions.
     */
    private final List<File> tracks = new ArrayList<>();
    private AppState state;

    @Before
    public void setUp() throws Exception {
        reset();
        one = new File(tmp.getRoot(), "one");
        two = new File(tmp.getRoot(), "two");
        for (String path : new String[] {"a/1.mp3", "a/2.mp3", "a/3.mp3", "b/4.mp3", "b/5.mp3", "b/6.mp3"}) {
            tracks.add(file(one, path));
        }
        tracks.add(file(two, "c/7.mp3"));
    }

    /** Starts AppState with the given shuffle mode and waits for the shuffle scan modes 2 and 3 start. */
    private void start(int shuffleMode) throws Exception {
        messages.clear();
        preferences(one, two).putInt("shuffleSetting", shuffleMode).commit();
        state = AppState.createInstance(context, handler, false);
        // The || skips await for modes 0 and 1, so only modes 2 and 3 must report a finished scan
        // for start to pass.
        assertTrue(shuffleMode < 2 || await(HandlerMessage.SHUFFLE_SCAN_FINISHED));
    }

    @Test
    public void globalShufflePlaysEveryTrackOncePerRound() throws Exception {
        start(2);
        Set<File> played = new HashSet<>();
        // Seven draws that give seven distinct files prove no repeat within a round and that the
        // round spans both roots.
        for (int i = 0; i < tracks.size(); i++) {
            played.add(state.getNextShuffleTrack().folder);
        }
        assertEquals(new HashSet<>(tracks), played);
    }

    @Test
    public void rootFolderShuffleHoldsBackRecentlyPlayedTracksAfterARestart() throws Exception {
        start(3);
        state.trackRecentFile(tracks.get(0));
        state.trackRecentFile(tracks.get(1));
        reset();
        start(3);
        state.currentRootFolder = one;
        List<File> list = state.getShuffleList(one, false);
        // Tracks 0 and 1 were recorded before the restart, so only tracks 2 to 5 of root one may
        // remain; this shows the recent history outlived the first AppState.
        assertEquals(new HashSet<>(tracks.subList(2, 6)), new HashSet<>(list));
        // assertSame requires the second call to return the cached list object, not a rebuilt
        // copy.
        assertSame(list, state.getShuffleList(one, false));
        assertTrue(list.contains(state.getNextShuffleTrack().folder));
        state.currentRootFolder = null;
        // Without a current root folder, mode 3 has nothing to draw from and must return null.
        assertNull(state.getNextShuffleTrack());
    }

    @Test
    public void shuffleModesAreKeptPerRootFolderAndForFavorites() throws Exception {
        // Written before the first AppState is created, so the per-folder modes set below are
        // saved under it.
        preferences().putBoolean("saveShuffleModeOfAudioFolders", true).commit();
        start(0);
        state.currentRootFolder = one;
        state.setShuffleMode(3);
        state.currentRootFolder = FileItem.favoritesView;
        state.setShuffleMode(1);
        reset();
        start(0);
        state.currentRootFolder = one;
        assertEquals(3, state.getShuffleMode());
        state.currentRootFolder = two;
        // Root two never got its own mode, so it reports the 0 that start wrote.
        assertEquals(0, state.getShuffleMode());
        state.currentFolderEntry = state.favoritesEntry;
        assertEquals(1, state.getShuffleMode());
    }

    @Test
    public void favoritesShuffleStaysInTheFavorites() throws Exception {
        start(1);
        for (File track : tracks.subList(0, 3)) {
            state.addToFavorites(state.findFolderItem(track, false, true), null);
        }
        state.playingFromFavorites = true;
        state.currentFolderEntry = state.favoritesEntry;
        state.currentTrack = state.findFolderItem(tracks.get(0), false);
        Set<File> played = new HashSet<>();
        // Three draws covering exactly the three favorites show that no track outside them is
        // picked and none repeats.
        for (int i = 0; i < 3; i++) {
            played.add(state.getNextShuffleTrack().folder);
        }
        assertEquals(new HashSet<>(tracks.subList(0, 3)), played);
    }

    @Test
    public void nextFolderFollowsTheSiblingsAndWraps() throws Exception {
        start(0);
        state.currentRootFolder = one;
        state.currentTrack = state.findFolderItem(tracks.get(0), false, true);
        // Root one holds only folders a and b, so from a the next folder is b, and from b it wraps
        // back to a.
        assertEquals(tracks.get(3).getParentFile(), state.getNextFolder().folder);
        state.currentTrack = state.findFolderItem(tracks.get(3), false, true);
        assertEquals(tracks.get(0).getParentFile(), state.getNextFolder().folder);
    }
}
