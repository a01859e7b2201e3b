/*
 * FileResolver is given scan roots and old absolute paths, then resolve searches the roots for
 * files with the same name and maps each path to the candidate whose path ending shares the most
 * folder names. getResolved reads the result, null when nothing matched. All names must be added
 * before resolve, since addName afterwards throws.
 */
package de.calbeto.musicfolderplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;

public class FileResolverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates the parent folders and an empty file below the temporary root.
     */
    private File touch(String path) throws IOException {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f;
    }

    @Test
    public void picksTheCandidateWithTheLongestCommonPathEnding() throws IOException {
        touch("a/rock/song.mp3");
        File jazz = touch("b/jazz/album/song.mp3");
        File rock = touch("c/Music/Rock/song.mp3");
        touch("d/song.mp3");
        FileResolver resolver = new FileResolver();
        resolver.addScanRoot(tmp.getRoot());
        // two requests for the same bare name must not both take the first one found
        resolver.addName("/sdcard/music/rock/song.mp3");
        resolver.addName("/old/phone/jazz/album/song.mp3");
        resolver.resolve();

        // c/Music/Rock/song.mp3 shares song.mp3, Rock and Music with the old path, case aside,
        // while a/rock/song.mp3 shares only two parts.
        assertEquals(rock, resolver.getResolved("/sdcard/music/rock/song.mp3"));
        // b/jazz/album/song.mp3 shares song.mp3, album and jazz, more than any other candidate.
        assertEquals(jazz, resolver.getResolved("/old/phone/jazz/album/song.mp3"));
    }

    @Test
    public void unmatchedNameResolvesToNullAndNoNameCanBeAddedAfterwards() throws IOException {
        touch("a/song.mp3");
        FileResolver resolver = new FileResolver();
        resolver.addScanRoot(tmp.getRoot());
        resolver.addName("/sdcard/missing.mp3");
        resolver.resolve();

        assertNull(resolver.getResolved("/sdcard/missing.mp3"));
        try {
            resolver.addName("/sdcard/song.mp3");
            fail("addName after resolve must throw");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void filesBelowAnIgnoredTopLevelFolderAreNotFound() {
        FileResolver resolver = new FileResolver();
        // The resolver scans the system's /etc, and the bare name passwd must still stay
        // unresolved there.
        resolver.addScanRoot(new File("/etc"));
        resolver.addName("/sdcard/passwd");
        resolver.resolve();
        assertNull(resolver.getResolved("/sdcard/passwd"));
    }
}
