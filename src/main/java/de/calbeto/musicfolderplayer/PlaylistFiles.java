/*
 * Static helpers that read and write playlists in m3u form (an #EXTM3U header, then one absolute
 * path per line) and a plain list of playlist paths. Reading skips blank lines and lines starting
 * with #. readPlaylist() tries several ways to find each listed file, ending with a directory scan
 * by FileResolver. loadPlaylist() keeps only available files, moves paths under /storage onto
 * other storage roots, and writes the playlist back when any path was moved. Renaming rewrites the
 * playlist list file beside the playlist directory so that it points at the new name.
 */
package de.calbeto.musicfolderplayer;

import android.content.Context;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads and writes m3u playlists and the list of playlists.
 */
class PlaylistFiles {

    //absolute paths of the known storage roots, filled on first use
    private static Set<String> storageRoots = null;

    /**
     * Needs a named playlist with a file list and a writable playlist directory; returns false
     * otherwise or when the delete fails.
     */
    static boolean deletePlaylist(FileItem folder, File playlistPath) {
        if ( folder!=null&&folder.playlistName!=null&&folder.playlistName.length()!=0&&folder.files!=null&&playlistPath!=null&&playlistPath.exists()&&playlistPath.canWrite()) {
            return new File(playlistPath,folder.playlistName+".m3u").delete();
        }
        return false;
    }

    private static File remapToStorage(File file, Context context){
        // An empty cache means the roots were already looked up and none exist.
        if (storageRoots != null && storageRoots.size() == 0) return null; //no storage --> cancel, as we know that there is nothing to be remapped

        String path = file.getAbsolutePath();
        if (!path.startsWith("/storage/")) return null; //no storage path --> nothing we can do

        //remap: "/storage/A000-000/..."
        int sepIndex =-1;
        // "/storage/emulated/0/" is 20 characters, so substring(20) keeps the part below the
        // primary storage.
        if (path.startsWith("/storage/emulated/0/"))
            sepIndex = 20;
        else if (path.length() >= 19 && (path.charAt(18)=='/' ||  path.charAt(13)=='-'))
            sepIndex = 19;
        else
            return null;


        // Filled once per process; if no root is found it stays empty, and later calls return at
        // the first test.
        if (storageRoots==null){
            storageRoots = new HashSet<>();
            Set<File> sr = AppState.getStorageRoots(context);
            if (sr!=null) {
                for (File f : sr) {
                    storageRoots.add(f.getAbsolutePath());
                }
            }
            if ( storageRoots.size() == 0) return null;
        }

        for (String sr:storageRoots){
            // Skips the root the path already lies under, so only other volumes are tried.
            if (path.startsWith(sr)) continue;
            // E.g. /storage/emulated/0/Music/a.mp3 with the root /storage/ABCD-1234 tries
            // /storage/ABCD-1234/Music/a.mp3; the first one that exists is returned.
            File f = new File(sr, path.substring(sepIndex));
            if (f.exists()) return f;
        }

        return null;

    }

    public static Pair<List<File>, Integer> readPlaylist(File playlist) {
        // The pair holds the files found and the number of non-comment lines, so the difference
        // counts entries that could not be found.
        if (playlist==null|| !playlist.exists() || !playlist.canRead()) return null;
        List<File> files = new ArrayList<File>();
        int scanned = 0;

        BufferedReader brfile = null;
        try {
            brfile = new BufferedReader(new FileReader(playlist));
            String line;

            while ((line = brfile.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                scanned ++;
                File file = new File(line);


                // 1) file valid and existing
                if (file.exists() && file.isFile() && file.canRead()) {
                    files.add(file);
                    continue;
                }

                // 2) try simple file name
                File file2 = new File(playlist.getParentFile(), file.getName());
                if (file2.exists() && file2.isFile() && file2.canRead()) {
                    files.add(file2);
                    continue;
                }

                // 3) try                               /music/folder/artist\album\track.mp3
                file2 = new File(playlist.getParentFile().getAbsolutePath() + "/" + line.replace('\\', '/'));
                if (file2.exists() && file2.isFile() && file2.canRead()) {
                    files.add(file2);
                    continue;

                } else {
                    // 4) Try to resolve the file using directory scan
                    String track = file2.getName();
                    file2 = resolveRelative(playlist.getParentFile(), line);

                    if (file2 != null && file2.exists() && file2.isFile() && file2.canRead() && file2.getName().equals(track)) {
                        files.add(file2);

                    }

                }
            }
        } catch (Exception e) {
        }finally {
            if (brfile!=null) {
                try {
                    brfile.close();
                } catch (Exception e) {
                }
            }
        }

        return new Pair<>(files, scanned);
    }


    /**
     * The label is the file name without ".m3u" and becomes the item's playlist name; files is
     * null when the playlist can't be read.
     */
    static FileItem loadPlaylist(File file, Context context, StorageHelper storageFilterDelegate) {

        List<File> files = readPlaylistFiles(file, context, storageFilterDelegate);

        String label = file.getName();
        if (label.endsWith(".m3u"))
            label = label.substring(0, label.length() - 4);
        File f = new File("playlist://" + label);
        FileItem fe = new FileItem(f, 3,FileItem.playlistsView, true);
        fe.changed = true;
        fe.isChecked=true;
        fe.playlistName = label;
        fe.files = files;

        return fe;
    }

    private static List<File> readPlaylistFiles(File playlist, Context context, StorageHelper storageFilterDelegate) {
        if (playlist==null|| !playlist.exists() || !playlist.canRead()) return null;
        boolean hasStorageFilter = storageFilterDelegate!=null;
        List<File> validFiles = new ArrayList<File>();
        boolean update = false;
        // files keeps every entry in order, remapped or not, for writing back; validFiles holds
        // only the available ones.
        List<File> files = new ArrayList<File>();
        BufferedReader brfile = null;
        try {
            brfile = new BufferedReader(new FileReader(playlist));
            String line;

            while ((line = brfile.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;

                File file = new File(line);

                // With a storage helper, a file reported via SAF counts as available even if
                // canRead() would fail.
                boolean isAvailable = (hasStorageFilter?storageFilterDelegate.isFileViaSaf(file)||(file.exists()&&file.isFile()):(file.exists()&&file.isFile()&&file.canRead()));

                if (isAvailable) {
                    files.add(file);
                    validFiles.add(file);
                } else {
                    File remapped = PlaylistFiles.remapToStorage(file, context);
                    if (remapped == null) {
                        // Kept in files so that a rewrite doesn't drop it, but left out of the
                        // result.
                        files.add(file);
                        continue;
                    }
                    files.add(remapped);
                    validFiles.add(remapped);
                    update = true;
                }
            }

            //store the remapped paths in the playlist
            if (update){
                // Rewrites the playlist only when a path was remapped; comment lines other than
                // the header are not carried over.
                PlaylistFiles.writeM3u(files, playlist);
            }
        } catch (Exception e) {
        }finally {
            if (brfile!=null) {
                try {
                    brfile.close();
                } catch (Exception e) {
                }
            }
        }

        return validFiles;
    }


    /**
     * One path per line, not checked for existence; a missing or unreadable input gives an empty
     * list.
     */
    static public List<File> readFileList(File input){
        if (input==null||!input.exists()||!input.canRead()) return new ArrayList<>();
        List<File> files = new ArrayList<>();
        try(BufferedReader reader = new BufferedReader(new FileReader(input))){
            while(true) {
                String line = reader.readLine();
                if (line == null) break;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                files.add(new File(line));
            }
        }catch(Exception e){}
        return files;
    }

    static boolean renamePlaylist(FileItem folder, List<File> playlists, String newLabel, File playlistPath) {
        if (folder!=null&&folder.playlistName!=null&&folder.playlistName.length()!=0&&folder.files!=null&&playlistPath!=null&&playlistPath.exists()&&playlistPath.canWrite()) {
            File oldM3U = new File(playlistPath, folder.playlistName + ".m3u");
            File newM3U = new File(playlistPath, newLabel + ".m3u");
            int index = playlists.indexOf(folder.folder);

            if (!oldM3U.exists()) return false;
            // An existing playlist with the new name is overwritten; the new name may be the old one,
            // or differ only in case, which on a case-insensitive volume is the old file itself.
            if (newM3U.exists() && !newM3U.getName().equalsIgnoreCase(oldM3U.getName()))
                newM3U.delete();
            boolean success = oldM3U.renameTo(newM3U);
            if (success){
                folder.folder = new File("playlist://" + newLabel);
                folder.playlistName=newLabel;
                folder.displayName=newLabel;
                // The list file is rewritten only when the old entry was found; the new path takes
                // its position.
                if (index>=0&&playlists.size()>index){
                    playlists.remove(index);
                    playlists.add(index,folder.folder);
                    File file = new File(playlistPath.getParentFile(), "playlists.properties");
                    writeFileList(playlists,file);
                }
                return true;
            }
                
        }
        return false;
    }

    /**
     * Each pass scans the whole tree below libraryRoot. The first pass uses the line as given. The
     * second converts backslashes, since FileResolver matches on the last path component, and with
     * '/' as the separator a backslash path is a single component.
     */
    private static File resolveRelative( File libraryRoot, String relative) {
        FileResolver resolver = new FileResolver();
        resolver.addScanRoot(libraryRoot);
        resolver.addName(relative);
        resolver.resolve();
        File resolved = resolver.getResolved(relative);
        if (resolved!=null&&resolved.exists()&&resolved.isFile()) return resolved;
        String replacedSlash = relative.replace('\\','/');
        resolver = new FileResolver();
        resolver.addScanRoot(libraryRoot);
        resolver.addName(replacedSlash);
        resolver.resolve();
        resolved = resolver.getResolved(replacedSlash);
        if (resolved==null||!resolved.exists()||!resolved.isFile()) return null;
        return resolved;

    }

    /**
     * Overwrites the playlist with the header and absolute paths; exceptions are swallowed and
     * nothing is reported.
     */
    static void writeM3u(List<File> files, File playlist) {
        try {
            if (files==null||playlist ==null) return;
            PrintWriter out = new PrintWriter(playlist);
            out.println("#EXTM3U");

            for (File f : files) {
                String path = f.getAbsolutePath();
                out.append(path);
                out.append('\n');
            }
            out.flush();
            out.close();


        } catch (Exception ignored) {
        }
    }

    /**
     * Writes playlistName + ".m3u" in the same format as writeM3u(), but reports failure as false.
     */
    static boolean savePlaylist(FileItem folder, File playlistPath) {
        if (folder!=null&&folder.playlistName!=null&&folder.playlistName.length()!=0&&folder.files!=null&&playlistPath!=null&&playlistPath.exists()&&playlistPath.canWrite()) {
            File newM3U = new File(playlistPath, folder.playlistName + ".m3u");

            try {
                PrintWriter out = new PrintWriter(newM3U);
                out.println("#EXTM3U");

                for (File f : folder.files) {
                    String path = f.getAbsolutePath();
                    out.append(path);
                    out.append('\n');
                }
                out.flush();
                out.close();
            }catch(Exception e) {
                return false;
            }
            return true;
        }
        return false;
    }
    static boolean writeFileList(List<File> files, File filePath) {
        if (files==null||filePath ==null) return false;
        try {
            filePath.delete();
            PrintWriter out = new PrintWriter(filePath);
            for (File f : files) {
                out.append(f.toString());
                out.append('\n');
            }
            out.flush();
            out.close();
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }
}
