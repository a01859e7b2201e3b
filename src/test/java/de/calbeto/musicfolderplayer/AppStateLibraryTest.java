/*
 * Builds a small music tree in a temporary folder and checks how AppState scans it, using the
 * LibraryTestSupport helpers for the context, handler, preferences and waiting. Every test commits
 * its preferences before calling AppState.getInstance, and LibraryTestSupport.reset runs before
 * and after each test. Scan results are read from the AppState entries and from the folder scanner
 * the instance hands out.
 */
package de.calbeto.musicfolderplayer;

import static de.calbeto.musicfolderplayer.LibraryTestSupport.*;
import static org.junit.Assert.*;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStateLibraryTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File root;

    /**
     * The tree holds two Rock tracks whose names sort differently in natural and plain order, a
     * nested Live folder, an ogg track in Jazz and a Docs folder with no audio.
     */
    @Before
    public void makeTree() throws Exception {
        reset();
        root = temp.newFolder("music");
        file(root, "Rock/track10.mp3");
        file(root, "Rock/track2.mp3");
        file(root, "Rock/Live/x.mp3");
        file(root, "Jazz/c.ogg");
        file(root, "Docs/readme.txt");
    }

    @After
    public void resetAppState() throws Exception {
        reset();
    }

    @Test
    public void flatViewScansTheRootFoldersAudioFolders() throws Exception {
        // The second root folder does not exist; the flat view is chosen and grouping by audio
        // folders turned off.
        preferences(root, new File(root, "missing")).putString("viewMode2", "flat")
                .putBoolean("groupByAudioFolders", false).commit();

        AppState state = AppState.getInstance(context, handler);

        // await waits for the handler to receive FILE_SCAN_FINISHED, and messages holds everything
        // the handler got on the way.
        assertTrue(await(HandlerMessage.FILE_SCAN_FINISHED));
        assertTrue(messages.contains(HandlerMessage.NOTIFY_DATASET_CHANGED));
        // In flat view the current folder entry is the root entry itself.
        assertSame(state.rootFolderEntry, state.currentFolderEntry);
        // nested folders are listed on their own, folders without audio are not
        assertTrue(state.currentFolderEntry.folders.containsAll(Arrays.asList(
                new File(root, "Rock"), new File(root, "Rock/Live"), new File(root, "Jazz"))));
        assertFalse(state.currentFolderEntry.folders.contains(new File(root, "Docs")));
    }

    @Test
    public void aFolderListsItsTracksInNaturalOrderReversedOnRequest() throws Exception {
        preferences(root).commit();
        AppState state = AppState.getInstance(context, handler);
        // Natural order compares the numbers, so track2 comes before track10, while plain string
        // order would put track10 first.
        assertEquals(Arrays.asList(new File(root, "Rock/track2.mp3"), new File(root, "Rock/track10.mp3")),
                state.getFolderItem(new File(root, "Rock")).files);

        // The helper state is reset before the preferences change, and getInstance is called again
        // afterwards.
        reset();
        preferences(root).putBoolean("reverseFileSorting", true).commit();
        state = AppState.getInstance(context, handler);
        assertEquals(Arrays.asList(new File(root, "Rock/track10.mp3"), new File(root, "Rock/track2.mp3")),
                state.getFolderItem(new File(root, "Rock")).files);
    }

    @Test
    public void findFirstAudioStopsAtTheDepthLimit() throws Exception {
        preferences(root).commit();
        FolderScanner scanner = AppState.getInstance(context, handler).getFolderScanner();
        // The first audio file found from the music root is Jazz/c.ogg, not one of the Rock
        // tracks.
        assertEquals(new File(root, "Jazz/c.ogg"), scanner.findFirstAudio(root));

        StringBuilder deep = new StringBuilder();
        // 55 nested d folders put x.mp3 below the depth limit, so findFirstAudio gives null
        // although the file exists.
        for (int i = 0; i < 55; i++) {
            deep.append("d/");
        }
        File deepRoot = temp.newFolder("deep");
        file(deepRoot, deep + "x.mp3");
        assertNull(scanner.findFirstAudio(deepRoot));
    }

    @Test
    public void storageRootsListAMountedVolumeAndAudioRootsNeedNoRemovedList() throws Exception {
        File card = temp.newFolder("card");
        file(card, "Music/e.mp3");
        String[] known = AppState.knownExternalStoragePaths;
        // The temporary card replaces the known storage paths and is put back in finally, so later
        // tests see the original array.
        AppState.knownExternalStoragePaths = new String[] {card.getPath()};
        try {
            List<File> roots = new ArrayList<>();
            for (StorageRoot r : FolderScanner.getStorageRoots(context, false)) {
                roots.add(r.getFile());
            }
            assertTrue(roots.contains(card));
        } finally {
            AppState.knownExternalStoragePaths = known;
        }

        preferences(root).commit();
        AppState state = AppState.getInstance(context, handler);
        // With a track in external storage and removedRootFolders set to null,
        // findAudioRootFolders returns just the external storage path as a string.
        file(Environment.getExternalStorageDirectory(), "f.mp3");
        state.removedRootFolders = null;
        assertEquals(Arrays.asList(Environment.getExternalStorageDirectory().getAbsolutePath()),
                state.getFolderScanner().findAudioRootFolders());
    }
}
