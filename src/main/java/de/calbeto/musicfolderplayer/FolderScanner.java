/*
 * Finds folders and files with audio extensions on device storage and records them as FileItem
 * entries in the shared AppState, which every scan path reads and changes: cached folder and track
 * items, the flat root entry's folder list, allTracks, recentEntry and lastUpdateTime.
 * scanAllFolders drives a full library scan: user root folders first, then folders known to the
 * media store plus storage roots it does not cover, then every root, and "/" as a last resort.
 * Each folder goes through scanFolder, which tries the storage helper and otherwise runs the plain
 * file walk in scanRecursive. loadFolder builds a single folder item on demand, and
 * loadFolderProperties attaches saved playback progress to folder items. Static helpers enumerate,
 * label and dedupe storage roots, and the long walks poll state.libraryLoadAborted or
 * state.backgroundWorkActive to stop early.
 */
package de.calbeto.musicfolderplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Walks storage folders to find audio files and records the folders and files it finds as FileItem
 * entries in the shared AppState state.
 */
public class FolderScanner {

	private Context context;
	/**
	 * Ordered skip list handed to scanRecursive, where each subfolder is compared with
	 * File.equals; scanAllFolders copies it per user root to add one more entry.
	 */
	private List<File> skipFolders;
	/**
	 * Same paths as skipFolders in a hash set for constant-time lookups in collectMediaFolders,
	 * collectFilesRecursive and both loadFolder variants; the constructor fills both, so a path
	 * added to one must also go into the other.
	 */
	private Set<File> skipFolderSet;
	private AppState state;

	/**
	 * Incremented once for each folder item built by scanRecursive or scanWithSafHelper;
	 * scanAllFolders resets it before walking all storage roots and falls back to a scan of "/"
	 * when it is still 0 afterwards.
	 */
	private int scannedFolderCount;

	/**
	 * Static and shared by every instance; only the constructor sets it, and only on Android R and
	 * later, so on older versions it keeps its previous value. When true, each file test asks
	 * safHelper before File.isFile.
	 */
	public static boolean useSafHelper;
	public static StorageHelper safHelper;

	/**
	 * Fills both skip collections with the same fixed system paths and the Android/data folders of
	 * the usual storage paths, sets FileItem's shared labels, and on Android R and later creates
	 * the storage helper.
	 */
	public FolderScanner(Context context, AppState state) {
		super();
		this.context = context;
		this.state = state;

		skipFolders = new ArrayList<File>();
		skipFolders.add(new File("/proc"));
		skipFolders.add(new File("/cache"));
		skipFolders.add(new File("/dev"));
		skipFolders.add(new File("/sys"));
		skipFolders.add(new File("/etc"));
		skipFolders.add(new File("/sbin"));
		skipFolders.add(new File("/system"));
		skipFolders.add(new File("/root"));
		skipFolders.add(new File("/data"));
		skipFolders.add(new File("/sqlite_stmt_journals"));
		skipFolders.add(new File("/acct"));
		skipFolders.add(new File("/vendor"));
		skipFolders.add(new File("/mnt/asec"));
		skipFolders.add(new File("/mnt/secure"));
		skipFolders.add(new File("/d"));
		skipFolders.add(new File("/efs"));
		skipFolders.add(new File("/lib"));
		skipFolders.add(new File("/config"));
		skipFolders.add(new File("/lgdrm"));
		skipFolders.add(new File("/factory"));
		skipFolders.add(new File("/storage/sdcard0/Android/data"));
		skipFolders.add(new File("/storage/emulated/0/Android/data"));
		skipFolders.add(new File("/storage/emulated/legacy/Android/data"));
		skipFolders.add(new File("/mnt/sdcard/Android/data"));

		skipFolderSet = new HashSet<File>();
		skipFolderSet.add(new File("/proc"));
		skipFolderSet.add(new File("/cache"));
		skipFolderSet.add(new File("/dev"));
		skipFolderSet.add(new File("/sys"));
		skipFolderSet.add(new File("/etc"));
		skipFolderSet.add(new File("/sbin"));
		skipFolderSet.add(new File("/system"));
		skipFolderSet.add(new File("/root"));
		skipFolderSet.add(new File("/data"));
		skipFolderSet.add(new File("/sqlite_stmt_journals"));
		skipFolderSet.add(new File("/acct"));
		skipFolderSet.add(new File("/vendor"));
		skipFolderSet.add(new File("/mnt/asec"));
		skipFolderSet.add(new File("/mnt/secure"));
		skipFolderSet.add(new File("/d"));
		skipFolderSet.add(new File("/efs"));
		skipFolderSet.add(new File("/lib"));
		skipFolderSet.add(new File("/config"));
		skipFolderSet.add(new File("/lgdrm"));
		skipFolderSet.add(new File("/factory"));
		skipFolderSet.add(new File("/storage/sdcard0/Android/data"));
		skipFolderSet.add(new File("/storage/emulated/0/Android/data"));
		skipFolderSet.add(new File("/storage/emulated/legacy/Android/data"));
		skipFolderSet.add(new File("/mnt/sdcard/Android/data"));

		// /sdcard is skipped only when /mnt/sdcard also exists, so a walk that reaches both paths
		// enters only /mnt/sdcard.
		if(new File("/sdcard").exists() && new File("/mnt/sdcard").exists()) {
			skipFolders.add(new File("/sdcard"));
			skipFolderSet.add(new File("/sdcard"));
		}

		// The labels are static on FileItem; if a resource lookup throws, fixed English text is
		// used so construction still completes.
		try {
			FileItem.setDetailsLabel(context.getString(R.string.details));
			FileItem.setStorageLabel(context.getString(R.string.device_storage));
		} catch (Exception e) {
			FileItem.setDetailsLabel("No details available.");
			FileItem.setStorageLabel("Internal Storage");
		}
		// useSafHelper follows whether createSafHelper returned a helper.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			safHelper = StorageHelper.createSafHelper(context, state);
			useSafHelper = safHelper != null;
		}
	}

	/**
	 * Removes from the passed set, in place, every entry that is not a readable directory and all
	 * but one folder of each pair whose content signatures match, then returns a path-sorted copy.
	 * The signature comes from folderSignature, so two mount paths of one volume collide while an
	 * empty folder has no signature and is never removed as a duplicate.
	 */
	public static Set<File> dedupeDirectories(Set<File> directories) {
		// A separate copy lets the inner loop drop unusable entries without disturbing the outer
		// iterator, which removes from the original set.
		final Set<File> uncheckedDirectories = new HashSet<File>(directories);
		final Map<File, File> duplicateLink = new HashMap<File, File>();

		// iterate over all directories
		final Iterator<File> directoriesIterator = directories.iterator();
		while (directoriesIterator.hasNext()) {
			final File dir = directoriesIterator.next();

			if (dir != null && dir.isDirectory() && dir.canRead()) {

				// A folder already recorded as someone's duplicate is not compared again, so each
				// matching pair is recorded in one direction only.
				if (duplicateLink.containsKey(dir)) {
					// this directory has already been marked as duplicating another one
					continue;
				}
				String dirSignature = folderSignature(dir);
				// Empty or unlistable folders give a null signature and are kept without
				// comparison.
				if(dirSignature == null) {
					continue;
				}

				// check if there are directories which duplicate this one
				final Iterator<File> uncheckedIterator = uncheckedDirectories.iterator();
				while (uncheckedIterator.hasNext()) {
					final File suspectDir = uncheckedIterator.next();

					if (suspectDir == null || !suspectDir.isDirectory() || !suspectDir.canRead()) {
						uncheckedIterator.remove();
					}

					if (dir.equals(suspectDir)) {
						// skip same directories
						continue;
					}

					// check if the directories are equal, and if so add them to the duplicates list
					if (dirSignature.equals(folderSignature(suspectDir))) {
						// Key is the matching folder found by the inner loop, value the folder
						// being checked in the outer loop.
						duplicateLink.put(suspectDir, dir);
					}
				}
			} else {
				directoriesIterator.remove();
			}
		}

		// decide which of the duplicate directories should be removed (preferring the standard root directory)
		final File storageDir = Environment.getExternalStorageDirectory();
		for (final File dir1 : duplicateLink.keySet()) {
			final File dir2 = duplicateLink.get(dir1);

			if (dir1.getAbsolutePath().equals(storageDir.getAbsolutePath())) {
				directories.remove(dir2);
			} else if (dir2.getAbsolutePath().equals(storageDir.getAbsolutePath())) {
				directories.remove(dir1);
			} else if (dir1.getAbsolutePath().startsWith("/storage/")) {
				directories.remove(dir2);
			} else {
				directories.remove(dir1);
			}
		}

		// TreeSet orders the survivors by File's path comparison.
		return new TreeSet<File>(directories);
	}

	/**
	 * Returns the direct subfolders of startFolder whose trees hold audio, in SortHelper order,
	 * followed by startFolder itself when it directly holds audio. Subfolders named Android,
	 * .android or .chartboost and any path in state.removedRootFolders are left out; an unusable
	 * start folder, an empty listing or an abort gives an empty list.
	 */
	private List<File> findAudioSubfolders(File startFolder) {
		List<File> folders = new ArrayList<File>();
		if(startFolder == null || !startFolder.exists() || !startFolder.isDirectory() || !startFolder.canRead()) {
			return folders;
		}

		File[] files = startFolder.listFiles();
		// Checked right after the listing so an abort returns before any subfolder is examined.
		if(state.libraryLoadAborted) {
			return folders;
		}
		if (files == null || files.length == 0) {
			// Directory Contents not available
			return folders;
		}
		// A sorting failure is ignored and the folders come back in listing order.
		try {
			// sort the current folder
			SortHelper.sortFiles(files, state);
		} catch (Exception e) { }

		for (File file : files) {
			if (file.isDirectory() && !file.getName().equals("Android") && !file.getName().equals(".android") && !file.getName().equals(".chartboost")) {

				// checkSub true makes containsAudio search the whole subtree, so a folder whose
				// audio sits several levels down still counts.
				if((state.removedRootFolders == null || !state.removedRootFolders.contains(file.getAbsolutePath())) && containsAudio(file, 0, true)) {
					folders.add(file);
				}
			}
		}
		// checkSub false counts only files directly inside startFolder, so a root holding audio
		// only in subfolders is not listed itself.
		if(containsAudio(startFolder, 0, false) && (state.removedRootFolders == null || !state.removedRootFolders.contains(startFolder.getAbsolutePath()))) {
			folders.add(startFolder);
		}

		return folders;
	}

	/**
	 * Uses the storage helper unless it is off or forceNoSaf is set; that attempt counts only when
	 * it left at least one folder in parent.folders. With a null parent, as in every storage-root
	 * scan of scanAllFolders, the plain recursive walk therefore always runs too, and the contains
	 * checks on the root list keep a folder from being listed twice.
	 */
	private void scanFolder(FileItem parent, File startFolder,
			int recursionDepth, List<File> skipFolders,
			List<File> scannedFiles, boolean forceMediaScanner,
			boolean forceNoSaf) {

		boolean wasFound = false;
		if(useSafHelper && !forceNoSaf) {
			scanWithSafHelper(parent, startFolder);
			if(parent != null && parent.folders != null && parent.folders.size() > 0 ) {
				wasFound = true;
			}
		}
		if(!wasFound) {
			scanRecursive(parent, startFolder, recursionDepth, skipFolders,
					scannedFiles, forceMediaScanner);
		}
	}

	/**
	 * Walks down from startFolder, entering only subfolders whose absolute path is in
	 * allMediaPaths, the ancestor set built by queryMediaDirectories, so only branches with
	 * media-store tracks are visited; startFolder itself is not checked against the set. Audio
	 * files go straight into state.allTracks, and a folder with audio gets the same level-0 item
	 * as in scanRecursive. Unlike scanRecursive there is no skip list, parent.folders is not
	 * touched and scannedFolderCount is not counted.
	 */
	private void scanMediaTree(FileItem parent, File startFolder,
			Set<String> allMediaPaths, int recursionDepth, boolean forceMediaScanner) {

		if (allMediaPaths == null || startFolder == null
				|| !startFolder.exists() || !startFolder.isDirectory()) {
			// Invalid Folder
			return;
		}
		File mnfile = new File(startFolder, ".nomedia");
		// A .nomedia marker stops the walk unless the folder is one of the user's audio root
		// folders; .nomedia.mfp below stops it in every case.
		if (mnfile.exists() && mnfile.isFile() && !state.audioRootFolders.contains(startFolder.getAbsolutePath())) {
			AppLog.info("MFP.ScanTools", "Skipping following directory including sub-directories "
					+ "because there is a file with the name '.nomedia'. "
					+ "Please delete this if you want to play files in this directory or any sub-directory. "
					+ startFolder.getAbsolutePath());
			return;
		}
		File mfnfile = new File(startFolder, ".nomedia.mfp");
		if (mfnfile.exists() && mfnfile.isFile()) {
			AppLog.info("MFP.ScanTools", "Skipping following directory including sub-directories "
					+ "because there is a file with the name '.nomedia.mfp'. "
					+ "Please delete this if you want to play files in this directory or any sub-directory. "
					+ startFolder.getAbsolutePath());
			return;
		}
		if (startFolder.getName().equals(".MusicFolderPlayer")) {
			// this folder contains the app's own files, skip it
			return;
		}

		// The children named 0 to 3 are tried directly without checking allMediaPaths;
		// recursionDepth is raised before each try and never lowered, so they run at depth +1 to
		// +4 and the code below then continues at depth +4.
		if (!startFolder.canRead()) {
			// an unreadable folder may still have readable numbered sub-folders
			File testFolder = new File(startFolder, "0");
			recursionDepth++;
			scanMediaTree(parent, testFolder, allMediaPaths, recursionDepth, forceMediaScanner);
			testFolder = new File(startFolder, "1");
			recursionDepth++;
			scanMediaTree(parent, testFolder, allMediaPaths, recursionDepth, forceMediaScanner);
			testFolder = new File(startFolder, "2");
			recursionDepth++;
			scanMediaTree(parent, testFolder, allMediaPaths, recursionDepth, forceMediaScanner);
			testFolder = new File(startFolder, "3");
			recursionDepth++;
			scanMediaTree(parent, testFolder, allMediaPaths, recursionDepth, forceMediaScanner);
		}

		File[] files = startFolder.listFiles();
		if(state.libraryLoadAborted) {
			return;
		}
		if (files == null || files.length == 0) {
			// Directory Contents not available
			return;
		}
		ArrayList<String> mediaExtractionPaths = new ArrayList<String>();
		ArrayList<File> mediaFileArrayList = new ArrayList<File>();
		ArrayList<File> subdirectories = new ArrayList<File>();
		File coverFile = null;

		for (int i = 0; i < files.length; i++) {
			boolean isFile;
			// An entry counts as a file when either the helper or File.isFile says so, and as a
			// folder only when it is not a file and File.isDirectory agrees.
			if(useSafHelper) {
				isFile = safHelper.isFileViaSaf(files[i]);
				if(!isFile) {
					isFile = files[i].isFile();
				}
			} else {
				isFile = files[i].isFile();
			}
			boolean isFolder = !isFile && files[i].isDirectory();

			if(state.libraryLoadAborted) {
				return;
			}

			if (isFolder) {
				// Past depth 50 the subfolder is logged and not entered, but it is still recorded
				// as a subdirectory below.
				if (recursionDepth > 50) {
					AppLog.warn(
							"MFP.ScanTools",
							"The folder '"
									+ startFolder
									+ "' has too many sub-directories. Please check your filesystem!");
				} else {
					// Only subfolders on a known media path are descended; the others are still
					// recorded as subdirectories.
					if (allMediaPaths.contains(files[i].getAbsolutePath())) {
						recursionDepth++;
						scanMediaTree(parent, files[i], allMediaPaths, recursionDepth,
								forceMediaScanner);
						recursionDepth--;
					}
				}
				subdirectories.add(files[i]);
			} else {

				if (isFile) {
					// get only audio files to be sorted:
					String filePath = files[i].getName().toLowerCase();
					if (filePath.endsWith(".mp3")
							|| filePath.endsWith(".ogg")
							|| filePath.endsWith(".wav")
							|| filePath.endsWith(".mid")
							|| filePath.endsWith(".aac")
							|| filePath.endsWith(".m4a")
							|| filePath.endsWith(".mp4")
							|| filePath.endsWith(".wma")
							|| filePath.endsWith(".3gp")
							|| filePath.endsWith(".3ga")
							|| filePath.endsWith(".amr")
							|| filePath.endsWith(".m4b")
							|| filePath.endsWith(".opus")
							|| filePath.endsWith(".midi")
							|| filePath.endsWith(".flac")
							|| filePath.endsWith(".3gpp")) {
						// Audio files whose names start with a dot and that are under 10240 bytes
						// are ignored.
						if(files[i].getName().charAt(0) == '.' && files[i].length()<10240) {
							// small hidden files are skipped
							continue;
						}
						try {
							mediaFileArrayList.add(files[i]);
							// Tracks are recorded in state.allTracks here, while scanRecursive
							// records them in its scannedFiles list.
							state.allTracks.add(files[i]);
						} catch (Exception e) {
						}
						// Paths are gathered and handed to the media scanner in one call after the
						// loop.
						if (forceMediaScanner) {
							mediaExtractionPaths.add(files[i].getAbsolutePath());
						}

					} else if (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg")) {
						// FOLDER COVERS
						String filename = files[i].getName().toLowerCase();
						// A well-known cover name always replaces the current choice, so with
						// several such names the last one in listing order wins; with none, the
						// first image listed is used.
						if (filename.equals("cover.jpg")
								|| filename.equals("cover.jpeg")
								|| filename.equals("albumart.jpg")
								|| filename.equals("albumart.jpeg")
								|| filename.equals("folder.jpg")
								|| filename.equals("folder.jpeg")) {
							// first priority is a file with a well-known cover name
							coverFile = files[i];
						} else if (coverFile == null) {
							// second priority is the first image
							coverFile = files[i];
						}
					}
				}
			}
		}

		// The scan request passes no callback and any exception is swallowed, so the walk never
		// waits for or depends on it.
		try {
			if (mediaExtractionPaths.size() > 0) {
				String[] paths = new String[mediaExtractionPaths.size()];
				paths = mediaExtractionPaths.toArray(paths);
				MediaScannerConnection.scanFile(context, paths, null, null);

			}
		} catch (Exception e) {
		}

		// A folder item is built only when the folder itself holds audio; a folder whose audio
		// lives only in subfolders gets no item here.
		if (mediaFileArrayList.size() > 0) {
			try {
				// sort the media files...
				SortHelper.sortList(mediaFileArrayList, state);
			} catch (Exception e) {
			}

			// In this code the level argument is 0 for folders holding audio, 1 for plain
			// subfolders and 2 for tracks.
			FileItem fldItem = new FileItem(startFolder, 0, startFolder.getParentFile(), true);
			fldItem.setMediaFile(coverFile);
			// Metadata comes from the first track after sorting.
			fldItem.setMetadataFile(mediaFileArrayList.get(0));

			// Subfolders were walked earlier in the loop, so any item they produced is already
			// cached and kept; only the others get a level-1 placeholder.
			for(File sf : subdirectories) {
				if(!state.isFolderItemCached(sf)) {
					FileItem sfi = new FileItem(sf, 1, startFolder, false);
					state.putFolderItem(sf, sfi, false);
				}
			}

			for (int i = 0; i < mediaFileArrayList.size(); i++) {
				if (state.libraryLoadAborted) {
					return;
				}
				File file = mediaFileArrayList.get(i);
				FileItem fitem = null;
				// With the cache enabled an existing track item is reused; otherwise a new one is
				// created and stored under the track file.
				if (!state.disableMediaDatabaseCache
						&& state.findFolderItem(file, false) != null) {
					fitem = state.findFolderItem(file, false);
				} else {
					fitem = new FileItem(file, 2, startFolder, true);
					state.putFolderItem(fitem.folder, fitem, true);
				}
				if (fitem != null) {
					fldItem.addFile(fitem.folder);
				}

			}
			// The folder with the newest positive properties time becomes state.recentEntry.
			long lastModifiedTime = loadFolderProperties(fldItem);
			// check if we have an higher time here
			if(lastModifiedTime > 0 && lastModifiedTime > state.lastUpdateTime) {
				state.recentEntry = fldItem;
				state.lastUpdateTime = lastModifiedTime;
			}

			// The folder item is stored only after all its tracks were added to it.
			state.putFolderItem(startFolder, fldItem, false);

			// Each folder enters the flat root list at most once; unlike scanRecursive there is no
			// retry here.
			if (state.rootFolderEntry != null
					&& state.rootFolderEntry.folders != null && !state.rootFolderEntry.folders.contains(startFolder)) {
				state.rootFolderEntry.folders.add(startFolder);
			}
		}
	}

	/**
	 * Depth-first walk of every readable subfolder not in skipFolders. Subfolders are walked
	 * before the current folder's item is built, so rootFolderEntry.folders and parent.folders
	 * fill in post-order, deepest folders first, and parent is passed down unchanged, so it
	 * collects every audio folder of the whole tree as a flat list. Each folder that directly
	 * holds audio becomes a level-0 item in state, and scannedFiles, when not null, receives every
	 * accepted track.
	 */
	private void scanRecursive(final FileItem parent, final File startFolder, int recursionDepth,
			List<File> skipFolders, List<File> scannedFiles, boolean forceMediaScanner) {
		if (startFolder != null && startFolder.exists()
				&& startFolder.isDirectory()) {

			// The app's own folder is skipped before the marker checks and before its listing.
			if (startFolder.getName().equals(".MusicFolderPlayer")) {
				// this folder contains the app's own files, skip it
				return;
			}

			File mnfile = new File(startFolder, ".nomedia");
			if (mnfile.exists() && mnfile.isFile() && !state.audioRootFolders.contains(startFolder.getAbsolutePath())) {
				AppLog.info("MFP.ScanTools", "Skipping following directory including sub-directories "
						+ "because there is a file with the name '.nomedia'. "
						+ "Please delete this if you want to play files in this directory or any sub-directory. "
						+ startFolder.getAbsolutePath());
				return;
			}
			File mfnfile = new File(startFolder, ".nomedia.mfp");
			if (mfnfile.exists() && mfnfile.isFile()) {
				AppLog.info("MFP.ScanTools", "Skipping following directory including sub-directories "
						+ "because there is a file with the name '.nomedia.mfp'. "
						+ "Please delete this if you want to play files in this directory or any sub-directory. "
						+ startFolder.getAbsolutePath());
				return;
			}

			File[] files = startFolder.listFiles();
			if(state.libraryLoadAborted) {
				return;
			}
			if (files == null || files.length == 0) {
				// Directory Contents not available
				return;
			}
			ArrayList<String> mediaExtractionPaths = new ArrayList<String>();
			ArrayList<File> mediaFileArrayList = new ArrayList<File>();
			ArrayList<File> subdirectories = new ArrayList<File>();
			File coverFile = null;

			for (int i = 0; i < files.length; i++) {
				// An abort is checked for each entry and returns without building this folder's
				// item; items already built for deeper folders stay in state.
				if(state.libraryLoadAborted) {
					return;
				}

				boolean isFile;
				if(useSafHelper) {
					isFile = safHelper.isFileViaSaf(files[i]);
					if(!isFile) {
						isFile = files[i].isFile();
					}
				} else {
					isFile = files[i].isFile();
				}
				boolean isFolder = !isFile && files[i].isDirectory();
				if (isFolder) {
					// Past depth 50 the subfolder is recorded without being entered.
					if (recursionDepth > 50) {
						AppLog.warn(
								"MFP.ScanTools",
								"The folder '"
										+ startFolder
										+ "' has too many sub-directories. Please check your filesystem!");
						subdirectories.add(files[i]);
					} else {
						boolean skipFolder = false;
						// File.equals compares path text, so a skipped folder reached through a
						// different path string is still entered.
						for (File skipped : skipFolders) {
							if (files[i].equals(skipped)) {
								skipFolder = true;
								break;
							}
						}
						if (!skipFolder) {
							AppLog.debug("MFP.ScanTools", "Scanning path: " + files[i]);
							recursionDepth++;
							scanRecursive(parent, files[i], recursionDepth, skipFolders, scannedFiles, forceMediaScanner);
							recursionDepth--;
							// Skipped subfolders are left out of subdirectories, so they get no
							// placeholder item below.
							subdirectories.add(files[i]);
						} else {
							AppLog.debug("MFP.ScanTools", "Skipping path: " + files[i]);
						}
					}
				} else {

					if (isFile) {
						// get only audio files to be sorted:
						String filePath = files[i].getName().toLowerCase();
						if (filePath.endsWith(".mp3")
								|| filePath.endsWith(".ogg")
								|| filePath.endsWith(".wav")
								|| filePath.endsWith(".mid")
								|| filePath.endsWith(".aac")
								|| filePath.endsWith(".m4a")
								|| filePath.endsWith(".mp4")
								|| filePath.endsWith(".wma")
								|| filePath.endsWith(".3gp")
								|| filePath.endsWith(".3ga")
								|| filePath.endsWith(".amr")
								|| filePath.endsWith(".m4b")
								|| filePath.endsWith(".opus")
								|| filePath.endsWith(".midi")
								|| filePath.endsWith(".flac")
								|| filePath.endsWith(".3gpp")) {
							if(files[i].getName().charAt(0) == '.' && files[i].length()<10240) {
								// small hidden files are skipped
								continue;
							}
							try {
								mediaFileArrayList.add(files[i]);
								// scanAllFolders passes null here for storage-root scans and a
								// list only for user root folders.
								if(scannedFiles != null) {
									scannedFiles.add(files[i]);
								}
							} catch (Exception e) {
							}
							if (forceMediaScanner) {
								mediaExtractionPaths.add(files[i].getAbsolutePath());
							}

						} else if (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg")) {
							// FOLDER COVERS
							String filename = files[i].getName().toLowerCase();
							if (filename.equals("cover.jpg")
									|| filename.equals("cover.jpeg")
									|| filename.equals("albumart.jpg")
									|| filename.equals("albumart.jpeg")
									|| filename.equals("folder.jpg")
									|| filename.equals("folder.jpeg")) {
								// first priority is a file with a well-known cover name
								coverFile = files[i];
							} else if (coverFile == null) {
								// second priority is the first image
								coverFile = files[i];
							}
						}
					}
				}
			}

			try {
				if (mediaExtractionPaths.size() > 0) {
					String[] paths = new String[mediaExtractionPaths.size()];
					paths = mediaExtractionPaths.toArray(paths);
					MediaScannerConnection.scanFile(context, paths, null, null);

				}
			} catch (Exception e) {
			}

			if (mediaFileArrayList.size() > 0) {
				try {
					// sort the media files...
					SortHelper.sortList(mediaFileArrayList, state);
				} catch (Exception e) {
				}

				FileItem fldItem = new FileItem(startFolder, 0, startFolder.getParentFile(), true);
				fldItem.setMediaFile(coverFile);
				fldItem.setMetadataFile(mediaFileArrayList.get(0));

				for(File sf : subdirectories) {
					if(!state.isFolderItemCached(sf)) {
						FileItem sfi = new FileItem(sf, 1, startFolder, false);
						state.putFolderItem(sf, sfi, false);
					}
				}

				for (int i = 0; i < mediaFileArrayList.size(); i++) {
					if (state.libraryLoadAborted) {
						return;
					}
					File file = mediaFileArrayList.get(i);
					FileItem fitem = null;
					if (!state.disableMediaDatabaseCache
							&& state.findFolderItem(file, false) != null) {
						fitem = state.findFolderItem(file, false);
					} else if(useSafHelper && state.isFolderItemCached(file)){
						fitem = state.getCachedFolderItem(file);
						if(fitem == null) {
							fitem = new FileItem(file, 2, startFolder, true);
							state.putFolderItem(fitem.folder, fitem, true);
						}
					} else {
						fitem = new FileItem(file, 2, startFolder, true);
						state.putFolderItem(fitem.folder, fitem, true);
					}
					if (fitem != null) {
						fldItem.addFile(fitem.folder);
					}
				}
				long lastModifiedTime = loadFolderProperties(fldItem);
				// check if we have an higher time here
				if(lastModifiedTime > 0 && lastModifiedTime > state.lastUpdateTime) {
					state.recentEntry = fldItem;
					state.lastUpdateTime = lastModifiedTime;
				}

				state.putFolderItem(startFolder, fldItem, false);
				// Counts only folders that produced an item, that is, folders holding audio
				// directly.
				scannedFolderCount++;

				// The root list can be changed concurrently and throw here. After a 250 ms wait,
				// the add is retried once.
				try {
					if (state.rootFolderEntry != null
							&& state.rootFolderEntry.folders != null
							&& !state.rootFolderEntry.folders.contains(startFolder)) {
						state.rootFolderEntry.folders.add(startFolder);
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					AppLog.debug("MFP.ScanTools", "Error while scanning media: " + e);
					try {
						Thread.sleep(250);
					} catch (Exception e2) {
					}
					if (state.rootFolderEntry != null
							&& state.rootFolderEntry.folders != null
							&& !state.rootFolderEntry.folders.contains(startFolder)) {
						state.rootFolderEntry.folders.add(startFolder);
					}
				}
				// Every audio folder of the subtree lands in the same parent list, since parent is
				// not replaced during recursion.
				if (parent != null && parent.folders != null) {
					parent.folders.add(startFolder);
				}
			}
		}
	}

	/**
	 * Asks the helper for media folders below startFolder and, for each one with files from
	 * listMediaFiles, builds the same level-0 folder item as scanRecursive, reusing cached track
	 * items. This method sets no cover image and applies no skip list, marker files or depth
	 * limit; it returns early when the helper reports it is stopped or the load is aborted.
	 */
	private void scanWithSafHelper(FileItem parent, File startFolder) {
		if(safHelper.isStopped()) {
			return;
		}
		List<File> folders = safHelper.listMediaDirectories(startFolder);

		List<File> mediaFileArrayList;
		for (File folder : folders) {
			mediaFileArrayList = safHelper.listMediaFiles(folder);

			if (state.libraryLoadAborted) {
				return;
			}

			// Folders without media files get no item.
			if (mediaFileArrayList.isEmpty()) {
				continue;
			}

			try {
				// sort the media files...
				SortHelper.sortList(mediaFileArrayList, state);
			} catch (Exception e) {}

			FileItem fldItem = new FileItem(folder, 0, folder.getParentFile(), true);
			fldItem.setMetadataFile(mediaFileArrayList.get(0));

			for (int i = 0; i < mediaFileArrayList.size(); i++) {
				if (state.libraryLoadAborted) {
					return;
				}
				File file = mediaFileArrayList.get(i);
				FileItem fitem = null;
				if (state.isFolderItemCached(file)) {
					// not loaded - load it
					fitem = state.getCachedFolderItem(file);
					if (fitem == null) {
						fitem = new FileItem(file, 2, folder, true);
						state.putFolderItem(fitem.folder, fitem, true);
					}
				} else {
					fitem = new FileItem(file, 2, folder, true);
					state.putFolderItem(fitem.folder, fitem, true);
				}
				// Each track is added to the folder item whether it was reused or newly created.
				fldItem.addFile(fitem.folder);

			}
			long lastModifiedTime = loadFolderProperties(fldItem);
			// check if we have an higher time here
			if (lastModifiedTime > 0 && lastModifiedTime > state.lastUpdateTime) {
				state.recentEntry = fldItem;
				state.lastUpdateTime = lastModifiedTime;
			}

			state.putFolderItem(folder, fldItem, false);
			scannedFolderCount++;

			try {
				if (state.rootFolderEntry != null
						&& state.rootFolderEntry.folders != null
						&& !state.rootFolderEntry.folders.contains(folder)) {
					state.rootFolderEntry.folders.add(folder);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				AppLog.debug("MFP.ScanTools", "Error while scanning media: " + e);
				try {
					Thread.sleep(250);
				} catch (Exception e2) {
				}
				if (state.rootFolderEntry != null
						&& state.rootFolderEntry.folders != null
						&& !state.rootFolderEntry.folders.contains(folder)) {
					state.rootFolderEntry.folders.add(folder);
				}
			}
			// parent.folders receives each built folder, which is what scanFolder checks to decide
			// whether the file walk is still needed.
			if (parent != null && parent.folders != null) {
				parent.folders.add(folder);
			}
		}
	}

	/**
	 * Collects every folder below the given one that directly contains an audio file.
	 */
	private void collectMediaFolders(File currentFolder, int recursionDepth, List<File> folderList) {
		if (recursionDepth > 50) {
			AppLog.warn("MFP.ScanTools", "The folder '" + currentFolder + "' has too many sub-directories. Please check your filesystem!");
			return;
		}
		// Stops in folders of the skip set and as soon as background work is no longer active.
		if(skipFolderSet.contains(currentFolder) || !state.backgroundWorkActive) {
			return;
		}
		File checkfile = new File(currentFolder, ".nomedia");
		// The .nomedia marker is honoured only when nomediaCheckMode is 0 and the folder is not a
		// user audio root; .nomedia.mfp below is honoured in every mode.
		if (state.nomediaCheckMode == 0 && checkfile.exists() && checkfile.isFile() && !state.audioRootFolders.contains(currentFolder.getAbsolutePath())) {
			AppLog.info("MFP.ScanTools", "Skipping following directory including sub-directories "
					+ "because there is a file with the name '.nomedia'. "
					+ "Please delete this if you want to play files in this directory or any sub-directory. "
					+ currentFolder.getAbsolutePath());
			return;
		}
		checkfile = new File(currentFolder, ".nomedia.mfp");
		if (checkfile.exists() && checkfile.isFile()) {
			AppLog.info("MFP.ScanTools", "Skipping following directory including sub-directories "
					+ "because there is a file with the name '.nomedia.mfp'. "
					+ "Please delete this if you want to play files in this directory or any sub-directory. "
					+ currentFolder.getAbsolutePath());
			return;
		}
		File[] subfiles = currentFolder.listFiles();
		if (subfiles == null)
			return;
		// Unlike most walks here, a sorting exception is not caught; cacheMediaFolders catches it
		// and still stores what was collected.
		SortHelper.sortFiles(subfiles, state);

		boolean audioFound = false;
		for (File file : subfiles) {

			boolean isFile;
			if(useSafHelper) {
				isFile = safHelper.isFileViaSaf(file);
				if(!isFile) {
					isFile = file.isFile();
				}
			} else {
				isFile = file.isFile();
			}
			boolean isFolder = !isFile && file.isDirectory();

			if(!state.backgroundWorkActive) {
				return;
			}

			if (isFolder) {
				recursionDepth++;
				collectMediaFolders(file, recursionDepth, folderList);
				recursionDepth--;
			} else if (!audioFound && isFile) {
				String filename = file.getName().toLowerCase();
				if (filename.endsWith(".mp3")
						|| filename.endsWith(".ogg")
						|| filename.endsWith(".wav")
						|| filename.endsWith(".mid")
						|| filename.endsWith(".aac")
						|| filename.endsWith(".m4a")
						|| filename.endsWith(".mp4")
						|| filename.endsWith(".wma")
						|| filename.endsWith(".3gp")
						|| filename.endsWith(".3ga")
						|| filename.endsWith(".amr")
						|| filename.endsWith(".m4b")
						|| filename.endsWith(".opus")
						|| filename.endsWith(".midi")
						|| filename.endsWith(".flac")
						|| filename.endsWith(".3gpp")
						) {
					folderList.add(currentFolder);
					audioFound = true;
				}
			}
		}
	}

	/**
	 * returns the MD5 hash in hexadecimal format, prefixed with a dot
	 */
	public static String md5Hex(String input) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(input.getBytes());
			byte[] digest = md.digest();
			StringBuilder sb = new StringBuilder();
			sb.append('.');
			// Each byte is masked to 0..255 and padded to two lowercase hex digits, so byte 0x0A
			// gives "0a" and the result is a dot plus 32 hex digits; for the input "abc" it is
			// ".900150983cd24fb0d6963f7d28e17f72".
			for (byte b1 : digest) {
				String hex = Integer.toHexString(0xFF & b1);
				while (hex.length() < 2) {
					hex = "0" + hex;
				}
				sb.append(hex);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * Check if the given folder contains an audio file
	 *
	 * @param startFolder The folder to be checked
	 * @param recursionDepth Used to avoid too many nested subfolders
	 * @param checkSub Set to true if subdirectories of the folder must be checked too.
	 * @return true if there is at least 1 file with an audio extension in the given folder
	 * (or any subfolder if checkSub is set).
	 */
	private boolean containsAudio(File startFolder, int recursionDepth, boolean checkSub) {

		if (startFolder == null || !startFolder.exists() || !startFolder.isDirectory() || !startFolder.canRead()) {
			return false;
		}

		// Folders named dcim, or whose lowercase names start with ringtone, notificat, alarm,
		// video or movie, are rejected before listing, so nothing below them counts.
		String name = startFolder.getName().toLowerCase();
		if (name.equals("dcim") || name.startsWith("ringtone") || name.startsWith("notificat") || name.startsWith("alarm") || name.startsWith("video") || name.startsWith("movie")) {
			return false;
		}

		if (recursionDepth > 50) {
			AppLog.warn("MFP.ScanTools", "The folder '" + startFolder
					+ "' has too many sub-directories. Please check your filesystem!");
			return false;
		}

		File[] files = startFolder.listFiles();
		// An abort makes the folder report no audio.
		if(state.libraryLoadAborted) {
			return false;
		}

		if (files == null || files.length == 0) {
			return false;
		}

		// The marker checks come after the listing and the empty check, so an empty folder returns
		// false without them.
		File checkfile = new File(startFolder, ".nomedia");
		if (checkfile.exists() && checkfile.isFile() && !state.audioRootFolders.contains(startFolder.getAbsolutePath())) {
			AppLog.info("MFP.ScanTools", "Skipping following directory including sub-directories "
					+ "because there is a file with the name '.nomedia'. "
					+ "Please delete this if you want to play files in this directory or any sub-directory. "
					+ startFolder.getAbsolutePath());
			return false;
		}
		checkfile = new File(startFolder, ".nomedia.mfp");
		if (checkfile.exists() && checkfile.isFile()) {
			AppLog.info("MFP.ScanTools", "Skipping following directory including sub-directories "
					+ "because there is a file with the name '.nomedia.mfp'. "
					+ "Please delete this if you want to play files in this directory or any sub-directory. "
					+ startFolder.getAbsolutePath());
			return false;
		}
		for (File file : files) {
			// When background work stops, false is returned, so a stop looks like "no audio" to
			// callers.
			if(!state.backgroundWorkActive) {
				return false;
			}
			boolean isFile;
			if(useSafHelper) {
				isFile = safHelper.isFileViaSaf(file);
				if(!isFile) {
					isFile = file.isFile();
				}
			} else {
				isFile = file.isFile();
			}
			boolean isFolder = !isFile && file.isDirectory();

			if (isFolder) {
				// FOLDER
				if(checkSub) {
					recursionDepth++;
					// A hit in any subfolder returns at once; the depth is lowered again only
					// after a miss.
					if (containsAudio(file, recursionDepth, checkSub)) {
						return true;
					}
					recursionDepth--;
				}
			} else if (isFile) {
				String filePath = file.getName().toLowerCase();
				if (filePath.endsWith(".mp3")
						|| filePath.endsWith(".ogg")
						|| filePath.endsWith(".wav")
						|| filePath.endsWith(".mid")
						|| filePath.endsWith(".aac")
						|| filePath.endsWith(".m4a")
						|| filePath.endsWith(".mp4")
						|| filePath.endsWith(".wma")
						|| filePath.endsWith(".3gp")
						|| filePath.endsWith(".3ga")
						|| filePath.endsWith(".amr")
						|| filePath.endsWith(".m4b")
						|| filePath.endsWith(".opus")
						|| filePath.endsWith(".midi")
						|| filePath.endsWith(".flac")
						|| filePath.endsWith(".3gpp")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses the helper's listing first and runs the file walk only when fileList is still empty
	 * afterwards; the test looks at the whole list, so a caller passing a list that already has
	 * entries gets no fallback.
	 */
	private void collectFiles(File currentFolder, int recursionDepth, List<File> fileList, boolean forceMediaScanner) {
		if(useSafHelper) {
			collectFilesWithSafHelper(currentFolder, recursionDepth, fileList, forceMediaScanner);
			if (fileList.isEmpty()) {
				// nothing found via the helper, fall back to the file system
				collectFilesRecursive(currentFolder, recursionDepth, fileList, forceMediaScanner);
			}
		} else {
			collectFilesRecursive(currentFolder, recursionDepth, fileList, forceMediaScanner);
		}
	}

	/**
	 * Adds every audio file below currentFolder, depth-first in listing order without sorting, and
	 * without the small hidden file filter used elsewhere. The .nomedia.mfp marker always stops
	 * the walk, while .nomedia is honoured only when forceMediaScanner is true, which is how
	 * scanFolderAndSave's second pass ignores .nomedia.
	 */
	private void collectFilesRecursive(File currentFolder, int recursionDepth, List<File> fileList, boolean forceMediaScanner) {
		if (recursionDepth > 50) {
			AppLog.warn("MFP.ScanTools", "The folder '" + currentFolder + "' has too many sub-directories. Please check your filesystem!");
			return;
		}
		// Stops in folders of the skip set or once background work is inactive; the depth limit
		// above also stops the walk past 50 levels.
		if(skipFolderSet.contains(currentFolder) || !state.backgroundWorkActive) {
			return;
		}

		File[] subfiles = currentFolder.listFiles();
		// Unlistable folders are skipped before any marker check.
		if (subfiles == null)
			return;

		File checkfile = new File(currentFolder, ".nomedia.mfp");
		if (checkfile.exists() && checkfile.isFile()) {
			AppLog.info("MFP.ScanTools", "Skipping following directory including sub-directories "
					+ "because there is a file with the name '.nomedia.mfp'. "
					+ "Please delete this if you want to play files in this directory or any sub-directory. "
					+ currentFolder.getAbsolutePath());
			return;
		}
		if (forceMediaScanner) {
			checkfile = new File(currentFolder, ".nomedia");
			if (checkfile.exists() && checkfile.isFile() && !state.audioRootFolders.contains(currentFolder.getAbsolutePath())) {
				AppLog.info("MFP.ScanTools", "Skipping following directory including sub-directories "
						+ "because there is a file with the name '.nomedia'. "
						+ "Please delete this if you want to play files in this directory or any sub-directory. "
						+ currentFolder.getAbsolutePath());
				return;
			}
		}

		for (File file : subfiles) {
			if(!state.backgroundWorkActive) {
				return;
			}
			boolean isFile;
			if(useSafHelper) {
				isFile = safHelper.isFileViaSaf(file);
				if(!isFile) {
					isFile = file.isFile();
				}
			} else {
				isFile = file.isFile();
			}
			boolean isFolder = !isFile && file.isDirectory();

			if (isFolder) {
				recursionDepth++;
				collectFilesRecursive(file, recursionDepth, fileList, forceMediaScanner);
				recursionDepth--;
			} else if (isFile) {
				String filename = file.getName().toLowerCase();
				if (filename.endsWith(".mp3")
						|| filename.endsWith(".ogg")
						|| filename.endsWith(".wav")
						|| filename.endsWith(".mid")
						|| filename.endsWith(".aac")
						|| filename.endsWith(".m4a")
						|| filename.endsWith(".mp4")
						|| filename.endsWith(".wma")
						|| filename.endsWith(".3gp")
						|| filename.endsWith(".3ga")
						|| filename.endsWith(".amr")
						|| filename.endsWith(".m4b")
						|| filename.endsWith(".opus")
						|| filename.endsWith(".midi")
						|| filename.endsWith(".flac")
						|| filename.endsWith(".3gpp")
						) {
					fileList.add(file);
				}
			}
		}
	}

	private void collectFilesWithSafHelper(File currentFolder, int recursionDepth, List<File> fileList, boolean forceMediaScanner) {
		if(safHelper.isStopped()) {
			return;
		}
		// The whole listing, including any recursion, is left to the helper.
		fileList.addAll(safHelper.listMediaFilesInFolder(currentFolder));
	}

	/**
	 * Collects storage volume roots as path strings that each end in one slash, so the same root
	 * from different sources merges in the set. Sources: the app's external files folders other
	 * than the primary one, cut before "/Android/data" and made canonical; the SECONDARY_STORAGE
	 * environment variable; the known storage paths that exist; and mount folders under /storage/.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static Set<String> getExternalStorageRoots(Context context) {
		Set<String> volumePaths = new HashSet<String>();

		String p;

		for (File f : context.getExternalFilesDirs("external")) {
			// The primary files folder is skipped; getStorageRootsLegacy adds the primary storage
			// on its own.
			if (f != null && !f.equals(context.getExternalFilesDir("external"))) {

				p = f.getAbsolutePath();

				int index = p.lastIndexOf("/Android/data");

				if (index < 0) {
					Log.w("MFP.ScanTools", "Unexpected external file dir: " + p);
				} else {
					// Example: "/storage/ABCD-1234/Android/data/<pkg>/files/external" is cut to
					// "/storage/ABCD-1234" and stored as "/storage/ABCD-1234/".
					p = p.substring(0, index);
					try {
						File pDir = new File(p);
						// If the canonical path cannot be resolved, the cut path is kept as it is.
						p = pDir.getCanonicalPath();
					} catch (IOException e) {
						// keep path
					}

					if (!p.endsWith("/")) {
						p = p + '/';
					}
					volumePaths.add(p);
				}
			}
		}

		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			if(!secondary.endsWith("/")) {
				secondary = secondary + "/";
			}
			volumePaths.add(secondary);
		}

		for(String rootPath : AppState.knownExternalStoragePaths) {
			File storageFolder = new File(rootPath);
			if (storageFolder.exists() && storageFolder.isDirectory()) {
				if(!rootPath.endsWith("/")) {
					rootPath = rootPath + "/";
				}
				volumePaths.add(rootPath);
			}
		}

		// mount points named like "ABCD-1234"
		final File fileStorageRoot = new File("/storage/");
		if (fileStorageRoot.exists() && fileStorageRoot.isDirectory() && fileStorageRoot.canRead()) {
			File[] dirs = fileStorageRoot.listFiles();
			if (dirs != null) {
				for (File dir : dirs) {
					if (dir.isDirectory()) {
						// Only folder names of nine characters with a dash at position 4 count as
						// mount points.
						if(dir.getName().length() == 9 && dir.getName().charAt(4) == '-') {
							volumePaths.add(dir.getAbsolutePath() + "/");
						}
					}
				}
			}
		}
		return volumePaths;
	}

	private static Set<String> getExternalStorageRootsCompat(Context context) {
		// Before KitKat no roots are collected here.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return getExternalStorageRoots(context);
		}
		return new HashSet<String>();
	}

	/**
	 * Root set for devices before KitKat: a readable SECONDARY_STORAGE folder, each known storage
	 * path that exists, and the mount folders under /storage/, kept as File objects.
	 */
	private static Set<File> getSecondaryStorageDirs() {
		final Set<File> volumes = new HashSet<File>();
		try {

			String secondary = System.getenv("SECONDARY_STORAGE");
			if(secondary != null) {
				File mountFolder = new File(secondary);
				if(mountFolder.isDirectory() && mountFolder.canRead()) {
					volumes.add(mountFolder);
				}
			}
		} catch( Exception e) {}

		for(String rootPath : AppState.knownExternalStoragePaths) {
			File storageFolder = new File(rootPath);
			if (storageFolder.exists() && storageFolder.isDirectory()) {
				volumes.add(storageFolder);
			}
		}

		volumes.addAll(listStorageMountDirs());

		return volumes;

	}

	/**
	 * Returns the first audio file found depth-first in SortHelper order, or null when there is
	 * none, the listing fails or the load is aborted. A subfolder is entered as soon as it is met,
	 * so with sorted entries [A/, b.mp3] and A holding c.mp3 the result is A/c.mp3. The result
	 * argument only carries the answer back from recursion; findFirstAudio starts it as null.
	 */
	private File findFirstAudioInTree(File startFolder,
			int recursionDepth, File result) {
		File[] files = startFolder.listFiles();
		if(state.libraryLoadAborted) {
			return null;
		}
		if (files == null || files.length == 0) {
			// Directory Contents not available
			return null;
		}
		try {
			// sort the current folder
			SortHelper.sortFiles(files, state);
		} catch (Exception e) {
		}

		ArrayList<File> subdirectories = new ArrayList<File>();

		for (int i = 0; i < files.length; i++) {

			if(state.libraryLoadAborted) {
				return null;
			}
			boolean isFile;
			if(useSafHelper) {
				isFile = safHelper.isFileViaSaf(files[i]);
				if(!isFile) {
					isFile = files[i].isFile();
				}
			} else {
				isFile = files[i].isFile();
			}
			boolean isFolder = !isFile && files[i].isDirectory();


			if (isFolder) {
				// Past depth 50 the subfolder is only logged and not searched.
				if (recursionDepth > 50) {
					AppLog.warn(
							"MFP.ScanTools",
							"The folder '"
									+ startFolder
									+ "' has too many sub-directories. Please check your filesystem!");
				} else {
					AppLog.debug("MFP.ScanTools", "Scanning path: " + files[i]);
					recursionDepth++;
					result = findFirstAudioInTree(files[i], recursionDepth,
							result);

					recursionDepth--;
					if (result != null) {
						return result; // found
					}
				}
				subdirectories.add(files[i]);
			} else {
				if (isFile) {
					// FILES
					String filePath = files[i].getName().toLowerCase();

					if (filePath.endsWith(".mp3") || filePath.endsWith(".ogg")
							|| filePath.endsWith(".wav")
							|| filePath.endsWith(".mid")
							|| filePath.endsWith(".aac")
							|| filePath.endsWith(".m4a")
							|| filePath.endsWith(".mp4")
							|| filePath.endsWith(".wma")
							|| filePath.endsWith(".3gp")
							|| filePath.endsWith(".3ga")
							|| filePath.endsWith(".amr")
							|| filePath.endsWith(".m4b")
							|| filePath.endsWith(".opus")
							|| filePath.endsWith(".midi")
							|| filePath.endsWith(".flac")
							|| filePath.endsWith(".3gpp")) {

						// Small hidden audio files are passed over and the search goes on.
						if(files[i].getName().charAt(0) == '.' && files[i].length()<10240) {
							// small hidden files are skipped
							continue;
						}
						return files[i]; // found
					}
				}
			}
		}

		return null;
	}

	/**
	 * Builds a content fingerprint from the first 11 non-null entries in path order: for each its
	 * name, size and either the helper's media id truncated to int or the modification time,
	 * hashed with md5Hex. The folder's own path is not part of it, so two mount paths that list
	 * identical entries give the same value; an empty or unlistable folder gives null.
	 */
	private static String folderSignature(File folder) {
		if(folder == null || !folder.isDirectory()) {
			return null;
		}
		final File[] files = folder.listFiles();

		if (files == null || files.length == 0) {
			return null;
		}

		Arrays.sort(files);

		StringBuilder sb = new StringBuilder();
		int limit = 0;
		for(File f : files) {
			if(f != null) {
				sb.append(f.getName());
				sb.append(f.length());
				if(useSafHelper) {
					Long mediaId = safHelper.getMediaId(f);
					if(mediaId != null) {
						sb.append(mediaId.intValue());
					} else {
						sb.append(f.lastModified());
					}
				} else {
					sb.append(f.lastModified());
				}
				limit++;
				// limit reaches 11 after the eleventh entry, which ends the loop.
				if(limit > 10) {
					break;
				}
			}
		}

		if (sb.length() == 0) {
			return null;
		}

		return md5Hex(sb.toString());
	}

	/**
	 * Prepends the primary external storage folder as internal storage when no root's File equals
	 * it, so it is always the first root in that case.
	 */
	private static List<StorageRoot> getStorageRootsWithInternal(Context context) {
		List<StorageRoot> roots = getStorageRootsLegacy(context);

		File externalStorageDir =  Environment.getExternalStorageDirectory();

		boolean hasExternalStorageDir = false;
		for(StorageRoot r : roots) {
			if(r.getFile().equals(externalStorageDir)) {
				hasExternalStorageDir = true;
				break;
			}
		}
		if(!hasExternalStorageDir) {
			roots.add(0, new StorageRoot(externalStorageDir, StorageRoot.StorageType.INTENAL_STORAGE, context.getString(R.string.device_storage)));
		}

		return roots;
	}

	public static List<StorageRoot> getStorageRoots(Context context, boolean addRoot) {
		List<StorageRoot> roots = getStorageRootsWithInternal(context);

		if(addRoot) {
			// The filesystem root is appended last when asked for.
			roots.add(new StorageRoot(new File("/"), StorageRoot.StorageType.ROOT_STORAGE, context.getString(R.string.root_storage)));
		}

		return roots;
	}

	/**
	 * On Lollipop and later the reflected volume list is used whenever it is non-empty. Otherwise
	 * the list starts with the primary external storage and adds each deduplicated mount point
	 * other than it, all labelled as removable storage.
	 */
	private static List<StorageRoot> getStorageRootsLegacy(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			List<StorageRoot> volumes = getStorageRootsApi21(context);
			if(volumes != null && volumes.size() > 0) {
				return volumes;
			}
		}

		List<StorageRoot> volumes = new ArrayList<StorageRoot>();

		// add internal storage to list
		File storageDir = Environment.getExternalStorageDirectory();
		if(storageDir != null) {
			volumes.add(new StorageRoot(storageDir, StorageRoot.StorageType.INTENAL_STORAGE, context.getString(R.string.device_storage)));
		}

		Set<File> mountPoints = new HashSet<File>();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Set<String> roots = getExternalStorageRootsCompat(context);
			if(roots != null) {
				for(String directory : roots) {
					// java.io.File drops the trailing slash, so these entries merge in the set
					// with the same folders from listStorageMountDirs.
					mountPoints.add(new File(directory));
				}
			}
			mountPoints.addAll(listStorageMountDirs());

		} else {
			Set<File> roots = getSecondaryStorageDirs();
			if(roots != null) {
				mountPoints.addAll(roots);
			}
		}

		// Unreadable and duplicate mount points are removed and the rest come back sorted by path.
		Set<File> deduplicatedSet = FolderScanner.dedupeDirectories(mountPoints);

		for(File mountPoint : deduplicatedSet) {
			if(mountPoint != null && mountPoint.isDirectory() && !mountPoint.equals(storageDir)) {
				volumes.add(new StorageRoot(mountPoint, StorageRoot.StorageType.EXTENAL_STORAGE, context.getString(R.string.removable_storage)));
			}
		}

		return volumes;
	}

	/**
	 * Reads the system volume list through reflection and maps each volume with a path to a
	 * StorageRoot. The primary volume becomes INTENAL_STORAGE; otherwise a subsystem containing
	 * "sd" gives SD_CARD and "usb" gives USB_STORAGE, checked in that order, and anything else
	 * stays EXTENAL_STORAGE. Any reflection failure returns the volumes gathered so far, and
	 * getStorageRootsLegacy falls back to its own search when that list is empty.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static List<StorageRoot> getStorageRootsApi21(Context context) {
		List<StorageRoot> volumes = new ArrayList<StorageRoot>();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				StorageManager storageManager = (StorageManager) context
						.getSystemService(Context.STORAGE_SERVICE);
				if (storageManager == null) {
					return volumes;
				}

				@SuppressWarnings("rawtypes")
				Class storageVolumeClazz = Class
						.forName("android.os.storage.StorageVolume");
				Method getVolumeList = storageManager.getClass().getMethod(
						"getVolumeList");
				@SuppressWarnings("unchecked")
				Method getPath = storageVolumeClazz.getMethod("getPath");
				@SuppressWarnings("unchecked")
				Method getDescription = storageVolumeClazz.getMethod(
						"getDescription", Context.class);
				@SuppressWarnings("unchecked")
				Method isPrimary = storageVolumeClazz.getMethod("isPrimary");

				@SuppressWarnings("unchecked")
				Method getSubSystem = findMethod(storageVolumeClazz, "getSubSystem");

				Object result = getVolumeList.invoke(storageManager);

				final int length = Array.getLength(result);
				for (int i = 0; i < length; i++) {
					Object storageVolumeElement = Array.get(result, i);
					String description = (String) getDescription.invoke(
							storageVolumeElement, context);
					Boolean primary = (Boolean) isPrimary
							.invoke(storageVolumeElement);
					String subSystem = getSubSystem == null ? "" : (String) getSubSystem.invoke(storageVolumeElement);

					String path = (String) getPath
							.invoke(storageVolumeElement);

					// Volumes without a path are left out.
					if (path != null) {
						if(description == null) {
							description = "";
						}
						if(subSystem == null) {
							subSystem = "";
						}
						StorageRoot.StorageType type = StorageRoot.StorageType.EXTENAL_STORAGE;
						if(primary != null && primary) {
							type = StorageRoot.StorageType.INTENAL_STORAGE;

							if(description.length() == 0) {
								description = context.getString(R.string.device_storage);
							}
						} else if(subSystem.toLowerCase().contains("sd")) {
							type = StorageRoot.StorageType.SD_CARD;
							if(description.length() == 0) {
								description = context.getString(R.string.sd_card_detected);
							} else {
								// Example: a card volume described as "Card" gets the SD text
								// appended in parentheses, while a description already containing
								// "sd" in any case is left as is.
								if(!description.toLowerCase().contains("sd")) {
									description += " (" + context.getString(R.string.sd_card_detected) + ")";
								}
							}
						} else if(subSystem.toLowerCase().contains("usb")) {
							type = StorageRoot.StorageType.USB_STORAGE;
							if(description.length() == 0) {
								description = context.getString(R.string.usb_detected);
							} else {
								if(!description.toLowerCase().contains("usb")) {
									description += " (" + context.getString(R.string.usb_detected) + ")";
								}
							}
						}
						// A volume still without a description gets the removable storage label.
						if(description.length() == 0) {
							description = context.getString(R.string.removable_storage);
						}
						volumes.add(new StorageRoot(new File(path), type, description));
					}
				}
			} catch(Exception e) {
				// reflection may fail
			}
		}

		return volumes;
	}

	/**
	 * Returns the mount folders directly under /storage/ whose names have nine characters with a
	 * dash at position 4; an unreadable /storage/ gives an empty list.
	 */
	private static List<File> listStorageMountDirs() {
		List<File> result = new ArrayList<File>();

		final File fileStorageRoot = new File("/storage/");
		if (fileStorageRoot.exists() && fileStorageRoot.isDirectory() && fileStorageRoot.canRead()) {
			File[] dirs = fileStorageRoot.listFiles();
			if (dirs != null) {
				for (File dir : dirs) {
					if (dir.isDirectory()) {
						if(dir.getName().length() == 9 && dir.getName().charAt(4) == '-') {
							result.add(dir);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns null instead of throwing, so an optional getter does not abort the caller's
	 * reflection block.
	 */
	private static Method findMethod(
			Class<?> clazz, String name) {
		try {
			return clazz.getMethod(name);
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Returns every ancestor folder path of each music or podcast file in the media store. For
	 * each file, parents are added upward until one is already in the set, since its ancestors
	 * were added with it. Example: /s/Music/A/x.mp3 adds /s/Music/A, /s/Music, /s and /; then
	 * /s/Music/B/y.mp3 adds /s/Music/B and stops at /s/Music. Any failure returns the paths
	 * gathered so far.
	 */
	private Set<String> queryMediaDirectories() {
		Set<String> dirSet = new HashSet<String>();
		Cursor cursor = null;
		try {
			String[] projection = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.AlbumColumns.ALBUM, MediaStore.Audio.ArtistColumns.ARTIST, MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.AudioColumns.SIZE, MediaStore.Audio.AudioColumns.DATA};
			cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
					MediaStore.Audio.Media.IS_MUSIC + " = 1" + " OR " + MediaStore.Audio.Media.IS_PODCAST + " = 1", null, null);

			int mediaCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			if(cursor.moveToFirst()) {
				do {
					File folder = new File(cursor.getString(mediaCol));

					// add all parent folders until one is already known
					while((folder = folder.getParentFile()) != null) {
						if(!dirSet.add(folder.getAbsolutePath())) {
							break;
						}
					}
				} while(cursor.moveToNext());
			}

		} catch (Exception e) { }

		finally {
			if (cursor != null) {
				cursor.close();
				cursor.deactivate();
			}
		}

		return dirSet;
	}

	/**
	 * Collects all audio files below the given folder and stores them in the state.
	 */
	public void scanFolderAndSave(File folderObj) {

		// Caches are cleared before the folder is checked, so they are cleared even for a missing
		// folder.
		state.clearCaches();

		if(folderObj != null && folderObj.exists() && folderObj.isDirectory()) {
			try {
				List<File> scanResults = new ArrayList<File>();
				// true makes the file walk honour .nomedia markers.
				collectFiles(folderObj, 0, scanResults, true);

				// if no files were found in shuffle mode 4, scan again ignoring .nomedia files
				if (scanResults.size() == 0 && state.shuffleMode == 4) {
					collectFiles(folderObj, 0, scanResults, false);
				}
				// The collected tracks are stored for this folder; any exception leaves them
				// unstored, but the finish message below is still sent.
				state.putTracksOfFolder(folderObj, scanResults);
			} catch(Exception e) {
			}
			// The message is sent only when folderObj is an existing directory.
			state.sendMessage(HandlerMessage.FOLDER_SHUFFLE_MODE_SCAN_FINISHED);
		}
	}

	/**
	 * Rebuilds state.allTracks from the user folders, or from "/" when there are none. Any
	 * error leaves the list partly filled.
	 */
	public void rescanSavedFolders() {

		state.clearCaches();

		try {
			if(state.audioRootFolders != null && state.audioRootFolders.size() > 0) {
				// With user roots the old track list is cleared before walking, and each root's
				// tracks are stored for it and added to allTracks.
				state.allTracks.clear();
				for(String path : state.audioRootFolders) {
					File folder = new File(path);
					if(folder.exists() && folder.isDirectory()) {
						ArrayList<File> scanResults = new ArrayList<File>();
						collectFiles(folder, 0, scanResults, true);
						state.putTracksOfFolder(folder, scanResults);
						state.allTracks.addAll(scanResults);
					}
				}
			} else {
				ArrayList<File> scanResults = new ArrayList<File>();
				// Without user roots the whole filesystem is walked from "/", and allTracks is
				// cleared only after the walk, so the old list stays in place until the new one is
				// ready.
				collectFiles(new File("/"), 0, scanResults, true);
				state.allTracks.clear();
				state.allTracks.addAll(scanResults);
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Scans the user folders or, if they yield nothing, all storage roots for audio folders.
	 *
	 * Please call this method from a different thread.
	 */
	public void scanAllFolders(boolean forceNoSaf, boolean forceMediaScanner) {

		File lastFile = null;
		FileItem result = null;

		// Fresh flat-view root entry, root entry map and track set, so every scan path below
		// appends to new containers.
		state.rootFolderEntry = new FileItem(FileItem.flatView, 1, null, true);
		state.rootFolderEntry.showPlaylists = true;
		state.rootFolderEntry.changed = true;
		state.putFolderItem(FileItem.flatView, state.rootFolderEntry, false);
		state.audioRootFolderEntries = new HashMap<File, FileItem>();
		state.allTracks = new HashSet<File>();

		// The folder of the current track is remembered if the track still exists as a file; it is
		// later added to the paths the media-tree walk may enter.
		if (state.currentTrack != null && state.currentTrack.folder.exists() && state.currentTrack.folder.isFile()) {
			lastFile = state.currentTrack.folder.getParentFile();
		}

		// find user selected folders first
		if(state.useCustomAudioFolders && state.audioRootFolders != null  && state.audioRootFolders.size() > 0) {

			for(String path : state.audioRootFolders) {
				if(state.libraryLoadAborted) {
					return;
				}
				File folder = new File(path);
				if(!folder.exists() || !folder.isDirectory()) {
					continue;
				}

				// Each user root gets a level-0 item marked as an audio root; it is passed as
				// parent, so its folders list collects the audio folders found below it.
				result = new FileItem(folder, 0, FileItem.groupedView, true);
				result.isAudioRoot = true;
				File audioFolder = new File(Environment.getExternalStorageDirectory(), "audio");
				// The skip list is copied per root so that the audio folder of external storage is
				// skipped for every root except that folder itself.
				List<File> rootSkipFolders = new ArrayList<File>(skipFolders);
				// add audio folder to skip list
				if(!audioFolder.equals(folder)) {
					rootSkipFolders.add(audioFolder);
				}

				// scanResults is filled only by the plain file walk, not by the storage helper
				// path.
				ArrayList<File> scanResults = new ArrayList<File>();
				scanFolder(result, folder, 0, rootSkipFolders, scanResults, forceMediaScanner, forceNoSaf);
				result.updateInfo();
				state.putTracksOfFolder(folder, scanResults);
				if(state.rootFolderEntry != null) {
					state.rootFolderEntry.updateInfo();
				}
				state.audioRootFolderEntries.put(folder, result);
			}
		}


		// When user roots produced any folder in the root list, favorites and playlists are
		// inserted and the storage scan is not run.
		if(state.rootFolderEntry != null && state.rootFolderEntry.folders.size() > 0) {
			insertFavoritesFolder(state.rootFolderEntry);
			insertPlaylistsFolder(state.rootFolderEntry);

			// Do not scan entire root
			return;
		}
		// Storage roots that prefix any media-store folder path are removed, leaving only roots
		// the media store does not cover. Example: with "/storage/emulated/0/Music" in the set,
		// /storage/emulated/0 is removed, while a card root with no tracks in the store stays and
		// is walked fully below. The loop ends early once no roots are left.
		Set<String> rootSet = queryMediaDirectories();
		Set<File> storageRoots = AppState.getStorageRoots(context);

		if(rootSet != null && storageRoots != null) {
			for(String str : rootSet) {
				if(str == null) {
					continue;
				}
				Iterator<File> it = storageRoots.iterator();
				while(it.hasNext()) {
					File f = it.next();
					if(str.startsWith(f.getAbsolutePath())) {
						it.remove();
					}
				}
				if(storageRoots.size() == 0) {
					break;
				}
			}
		}


		if(rootSet != null && lastFile != null) {
			// add the folder of the current file to the scan paths
			rootSet.add(lastFile.toString());
		}

		// With media-store data the media-tree walk starts at "/", then the uncovered roots are
		// walked fully; if the root list is still empty, every storage root is walked.
		if(rootSet != null && rootSet.size() != 0) {
			scanMediaTree(null, new File("/"), rootSet, 0, forceMediaScanner);

			for(File storageDir : storageRoots) {
				scanFolder(null, storageDir, 0, skipFolders, null, forceMediaScanner, forceNoSaf);
			}

			if(state == null || state.rootFolderEntry == null) {
				return;
			}

			if(state.rootFolderEntry != null) {
				if (state.rootFolderEntry.folders != null && state.rootFolderEntry.folders.size() == 0) {
					// Do a full scan..
					for(File storageDir : AppState.getStorageRoots(context)) {
						scanFolder(null, storageDir, 0, skipFolders, null, forceMediaScanner, forceNoSaf);
					}
				}

				if(state != null && state.rootFolderEntry != null) {
					state.rootFolderEntry.updateInfo();
				}
			}
		} else {
			// no media store results: scan all storage roots
			scannedFolderCount = 0;
			// Without media-store data every storage root is walked, and if no folder was counted
			// a walk of "/" follows with the media scanner forced.
			for(File storageDir : AppState.getStorageRoots(context)) {
				scanFolder(null, storageDir, 0, skipFolders, null, forceMediaScanner, forceNoSaf);
			}
			if(scannedFolderCount == 0) {
				// nothing found, try a scan on root then.
				scanFolder(null, new File("/"), 0, skipFolders, null, true, forceNoSaf);
			}
		}
		if (state.rootFolderEntry != null && state.rootFolderEntry.folders != null) {
			try {
				// A sorting failure keeps the root list in scan order; favorites and playlists are
				// inserted afterwards so they stay in front.
				SortHelper.sortList(state.rootFolderEntry.folders, state);
			} catch (Exception e) { }

		}
		if(state.rootFolderEntry != null && state.rootFolderEntry.folders != null && state.rootFolderEntry.subfolderList != null) {
			insertFavoritesFolder(state.rootFolderEntry);

			insertPlaylistsFolder(state.rootFolderEntry);
		}
	}

	/**
	 * Optionally asks the media scanner to scan the folder path itself, then builds the item with
	 * the variant for the running Android version: the R-and-later one classifies entries through
	 * the storage helper first.
	 */
	public FileItem loadFolder(File folderObj, boolean forceMediaScanner) {
		if (forceMediaScanner) {
			MediaScannerConnection.scanFile(context, new String[] { folderObj.getAbsolutePath() }, null, null);
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return loadFolderModern(folderObj, forceMediaScanner);
		} else {
			return loadFolderLegacy(folderObj, forceMediaScanner);
		}
	}

	/**
	 * Runs while holding the lock on state. A cached item is reused only when it was fully loaded
	 * (showItemCounts_) and no media scan is forced.
	 */
	public FileItem loadFolderLegacy(File folderObj, boolean forceMediaScanner) {
		if (state == null) {
			return null;
		}
		synchronized (state) {
			FileItem result = state.findFolderItem(folderObj, false);
			if (!forceMediaScanner && state.isFolderItemCached(folderObj)
					&& result != null && result.showItemCounts_) {
				// found in cache:
				return result;
			}

			File parent;
			// "/" has no parent.
			if (!folderObj.toString().equals("/")) {
				parent = folderObj.getParentFile();
			} else {
				parent = null;
			}
			// The item starts at level 1 and becomes level 0 below once it holds audio.
			result = new FileItem(folderObj, 1, parent, true);
			if (state.audioRootFolders != null && state.audioRootFolders.contains(folderObj.getPath())) {
				result.isAudioRoot = true;
			}

			File[] list = folderObj.listFiles();
			// An unlistable folder is treated as empty, giving an item with no files and no
			// subfolders.
			if (list == null) {
				list = new File[0];
			}
			try {
				SortHelper.sortFiles(list, state);
			} catch (Exception e) { }

			List<File> files = new ArrayList<File> ();
			ArrayList<File> subfolders = new ArrayList<File>();
			File cover = null;
			for (int i = 0; i < list.length; i++) {

				// Unreadable subfolders, the app's own folder and skip-set folders are left out;
				// the rest get a level-1 placeholder unless already cached.
				if (list[i].isDirectory()) {
					// DIRECTORIES
					if (!list[i].canRead() || list[i].getName().equals(".MusicFolderPlayer") || skipFolderSet.contains(list[i])) {
						continue;
					}

					if (!state.isFolderItemCached(list[i])) {
						FileItem fitem = new FileItem(list[i], 1, folderObj, false);
						state.putFolderItem(list[i], fitem, false);
					}
					subfolders.add(list[i]);
				} else if (list[i].isFile()) {
					// FILES
					String filename = list[i].getName().toLowerCase();
					if (filename.endsWith(".mp3")
							|| filename.endsWith(".ogg")
							|| filename.endsWith(".wav")
							|| filename.endsWith(".mid")
							|| filename.endsWith(".aac")
							|| filename.endsWith(".m4a")
							|| filename.endsWith(".mp4")
							|| filename.endsWith(".wma")
							|| filename.endsWith(".3gp")
							|| filename.endsWith(".3ga")
							|| filename.endsWith(".amr")
							|| filename.endsWith(".m4b")
							|| filename.endsWith(".opus")
							|| filename.endsWith(".midi")
							|| filename.endsWith(".flac")
							|| filename.endsWith(".3gpp")

					) {

						// Small hidden audio files are left out of the item.
						if(list[i].getName().charAt(0) == '.' && list[i].length()<10240) {
							// small hidden files are skipped
							continue;
						}

						FileItem fitem = new FileItem(list[i], 2, folderObj, true);
						// Track items are stored without checking the cache, so they replace any
						// existing item for the same file.
						state.putFolderItem(list[i], fitem, false);
						files.add(list[i]);
					} else if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
						// FOLDER COVERS
						if (filename.equals("cover.jpg")
								|| filename.equals("cover.jpeg")
								|| filename.equals("albumart.jpg")
								|| filename.equals("albumart.jpeg")
								|| filename.equals("folder.jpg")
								|| filename.equals("folder.jpeg")) {
							// first priority is a file with a well-known cover name
							cover = list[i];
						} else if (cover == null) {
							// second priority is the first image
							cover = list[i];
						}
					}

				}
			}

			if (files.size() > 0) {
				result.depth = 0;
				result.setMetadataFile(files.get(0));
			}
			result.setMediaFile(cover);
			result.files = files;
			// fileSet is refilled so it holds exactly the entries of files.
			result.fileSet.clear();
			result.fileSet.addAll(files);
			result.subfolderList = subfolders;
			// folders is reset to an empty list; the children are kept in subfolderList.
			result.folders = new ArrayList<File> ();

			// The returned time is not used; the call fills the item's last played file and
			// position when a valid properties file exists.
			loadFolderProperties(result);

			// The new item is returned but not stored in state here; only its subfolders and
			// tracks were stored.
			result.timestamp = System.currentTimeMillis();

			return result;
		}
	}


	/**
	 * Same steps as loadFolderLegacy, except that each entry is classed as a file when the storage
	 * helper or File.isFile says so, and as a folder only otherwise.
	 */
	public FileItem loadFolderModern(File folderObj, boolean forceMediaScanner) {
		if (state == null) {
			return null;
		}
		synchronized (state) {
			FileItem result = state.findFolderItem(folderObj, false);
			if (!forceMediaScanner && state.isFolderItemCached(folderObj)
					&& result != null && result.showItemCounts_) {
				// found in cache:
				return result;
			}

			File parent;
			if (!folderObj.toString().equals("/")) {
				parent = folderObj.getParentFile();
			} else {
				parent = null;
			}
			result = new FileItem(folderObj, 1, parent, true);
			if (state.audioRootFolders != null && state.audioRootFolders.contains(folderObj.getPath())) {
				result.isAudioRoot = true;
			}

			File[] list = folderObj.listFiles();
			if(list == null) {
				list = new File[0];
			}

			try {
				SortHelper.sortFiles(list, state);
			} catch (Exception e) { }

			List<File> files = new ArrayList<File> ();
			ArrayList<File> subfolders = new ArrayList<File>();
			File cover = null;

			boolean isFile;
			boolean isFolder;
			for (int i = 0; i < list.length; i++) {
				if(useSafHelper) {
					isFile = safHelper.isFileViaSaf(list[i]);
					if(!isFile) {
						isFile = list[i].isFile();
					}
				} else {
					isFile = list[i].isFile();
				}
				isFolder = !isFile && list[i].isDirectory();

				if (isFolder) {
					// DIRECTORIES
					if (!list[i].canRead() || list[i].getName().equals(".MusicFolderPlayer") || skipFolderSet.contains(list[i])) {
						continue;
					}

					if (!state.isFolderItemCached(list[i])) {
						FileItem fitem = new FileItem(list[i], 1, folderObj, false);
						state.putFolderItem(list[i], fitem, false);
					}
					subfolders.add(list[i]);
				} else if (isFile) {
					// FILES
					String filename = list[i].getName().toLowerCase();
					if (filename.endsWith(".mp3")
							|| filename.endsWith(".ogg")
							|| filename.endsWith(".wav")
							|| filename.endsWith(".mid")
							|| filename.endsWith(".aac")
							|| filename.endsWith(".m4a")
							|| filename.endsWith(".mp4")
							|| filename.endsWith(".wma")
							|| filename.endsWith(".3gp")
							|| filename.endsWith(".3ga")
							|| filename.endsWith(".amr")
							|| filename.endsWith(".m4b")
							|| filename.endsWith(".opus")
							|| filename.endsWith(".midi")
							|| filename.endsWith(".flac")
							|| filename.endsWith(".3gpp")

					) {

						if(list[i].getName().charAt(0) == '.' && list[i].length()<10240) {
							// small hidden files are skipped
							continue;
						}

						FileItem fitem = new FileItem(list[i], 2, folderObj, true);
						state.putFolderItem(list[i], fitem, false);
						files.add(list[i]);
					} else if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
						// FOLDER COVERS
						if (filename.equals("cover.jpg")
								|| filename.equals("cover.jpeg")
								|| filename.equals("albumart.jpg")
								|| filename.equals("albumart.jpeg")
								|| filename.equals("folder.jpg")
								|| filename.equals("folder.jpeg")) {
							// first priority is a file with a well-known cover name
							cover = list[i];
						} else if (cover == null) {
							// second priority is the first image
							cover = list[i];
						}
					}

				}
			}

			if (files.size() > 0) {
				result.depth = 0;
				result.setMetadataFile(files.get(0));
			}
			result.setMediaFile(cover);
			result.files = files;
			result.fileSet.clear();
			result.fileSet.addAll(files);
			result.subfolderList = subfolders;
			result.folders = new ArrayList<File> ();

			loadFolderProperties(result);

			result.timestamp = System.currentTimeMillis();

			return result;
		}
	}

	/**
	 * Adds the favorites item to the given root item.
	 */
	public void insertFavoritesFolder (FileItem rootItem) {
		// The favorites entry is registered under its view key and sorted even when it is not
		// shown in the list.
		if(state != null && state.favoritesEntry != null) {
			state.putFolderItem(FileItem.favoritesView, state.favoritesEntry, false);

			state.favoritesEntry.sortFolders(state);

			if(rootItem != null) {
				if(state != null && state.showFavoritesInFolderList) {
					synchronized (state) {
						// Inserted at index 0 of both lists, under the lock on state, only when
						// favorites are shown in the folder list.
						rootItem.folders.add(0, FileItem.favoritesView);
						rootItem.subfolderList.add(0, FileItem.favoritesView);
					}
				}
			}

		}
	}

	/**
	 * Creates the playlists item and adds it to the given root item.
	 */
	public void insertPlaylistsFolder(FileItem rootItem) {
		// The playlists entry is rebuilt on each call; folders shares the playlistFiles list
		// itself, which may be null, while subfolderList gets an empty list in that case.
		state.playlistsEntry = new FileItem(FileItem.playlistsView, 1, FileItem.flatView, true);
		state.playlistsEntry.isPlaylists = true;
		state.playlistsEntry.changed = true;
		state.playlistsEntry.folders = state.playlistFiles;
		if(state.playlistFiles == null) {
			state.playlistsEntry.subfolderList = new ArrayList<File>();
		} else {
			state.playlistsEntry.subfolderList = state.playlistFiles;
		}
		state.playlistsEntry.displayName = context.getString(R.string.playlists);
		state.playlistsEntry.subtitle = context.getString(R.string.all_m3u_playlists_and_fav_item);
		state.putFolderItem(FileItem.playlistsView, state.playlistsEntry, false);
		state.playlistsEntry.sortFolders(state);

		if(rootItem != null) {
			if(state != null && state.showPlaylistsInFolderList) {

				synchronized (state) {
					// Index 1 places playlists right after favorites when those are shown; an
					// empty list forces index 0, since inserting at 1 would be out of range.
					// Example: folders [favorites, A] becomes [favorites, playlists, A].
					int insertIndex = state.showFavoritesInFolderList ? 1 : 0;
					if(rootItem.folders.size() == 0) {
						insertIndex = 0;
					}

					rootItem.folders.add(insertIndex, FileItem.playlistsView);

					insertIndex = state.showFavoritesInFolderList ? 1 : 0;
					if(rootItem.subfolderList.size() == 0) {
						insertIndex = 0;
					}
					rootItem.subfolderList.add(insertIndex, FileItem.playlistsView);
				}
			}
		}
	}

	/**
	 * Checks whether the folder or any subfolder contains a file that is neither
	 * audio, image, playlist nor one of the app's own marker files.
	 */
	public boolean hasNonMediaFile(File dir, int recursionDepth) {
		if (dir == null || !dir.exists() || !dir.isDirectory() || !dir.canRead()) {
			return false;
		}

		// Past depth 100 the tree is reported as holding other files, which stops the search with
		// true.
		if (recursionDepth > 100) {
			AppLog.warn("MFP.ScanTools", "The folder '" + dir
					+ "' has too many sub-directories. Please check your filesystem!");
			return true;
		}

		File[] dirList = dir.listFiles();
		if(state.libraryLoadAborted) {
			return false;
		}

		if (dirList == null || dirList.length == 0) {
			return false;
		}

		for (File dirContent : dirList) {

			// Once background work stops, false is returned.
			if (!state.backgroundWorkActive) {
				return false;
			}

			boolean isFile;
			if(useSafHelper) {
				isFile = safHelper.isFileViaSaf(dirContent);
				if(!isFile) {
					isFile = dirContent.isFile();
				}
			} else {
				isFile = dirContent.isFile();
			}
			boolean isFolder = !isFile && dirContent.isDirectory();

			if (isFolder) {
				recursionDepth++;
				// A hit anywhere in a subfolder returns true at once.
				if (hasNonMediaFile(dirContent, recursionDepth)) {
					return true;
				}
				recursionDepth--;
			} else if(isFile) {
				// FILES
				String fname = dirContent.getName().toLowerCase();
				// Names are compared in lower case, so markers, images, .nfo files, playlists and
				// audio files are all accepted and skipped. Example: a folder with a.mp3,
				// cover.png and notes.txt returns true at notes.txt.
				if (fname.equals(".nomedia")
						|| fname.equals(".nomedia.mfp")
						|| fname.equals(".music_folder_player.properties")
						|| fname.endsWith(".jpg")
						|| fname.endsWith(".jpeg")
						|| fname.endsWith(".nfo")
						|| fname.endsWith(".png")
						|| fname.endsWith(".m3u")
						|| fname.endsWith(".m3u8")
						|| fname.endsWith(".pla")
						|| fname.endsWith(".asx")
						|| fname.endsWith(".mp3")
						|| fname.endsWith(".ogg")
						|| fname.endsWith(".wav")
						|| fname.endsWith(".mid")
						|| fname.endsWith(".aac")
						|| fname.endsWith(".m4a")
						|| fname.endsWith(".mp4")
						|| fname.endsWith(".wma")
						|| fname.endsWith(".3gp")
						|| fname.endsWith(".3ga")
						|| fname.endsWith(".amr")
						|| fname.endsWith(".m4b")
						|| fname.endsWith(".opus")
						|| fname.endsWith(".midi")
						|| fname.endsWith(".flac")
						|| fname.endsWith(".3gpp")

				) {

					// ok this is a media file
					continue;

				} else {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks whether there is at least one subdirectory in the given folder.
	 */
	public boolean hasSubdirectory(File dir) {
		if (dir == null || !dir.isDirectory() || !dir.canRead()){
			return false;
		} else {
			File[] dirList = dir.listFiles();
			if (dirList == null) {
				return false;
			}
			for (File dirContent : dirList) {
				boolean isFile;
				if(useSafHelper) {
					isFile = safHelper.isFileViaSaf(dirContent);
					if(!isFile) {
						isFile = dirContent.isFile();
					}
				} else {
					isFile = dirContent.isFile();
				}
				boolean isFolder = !isFile && dirContent.isDirectory();
				if (isFolder) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Collects all media folders below the given folder and caches them in the state.
	 */
	public void cacheMediaFolders(File dir) {
		// Nothing happens for a non-directory or when background work is inactive.
		if (dir.isDirectory() && state.backgroundWorkActive) {
			ArrayList<File> list = new ArrayList<File>();
			try {
				collectMediaFolders(dir, 0, list);
			} catch(Exception e) { }
			// The list is stored even when collection threw partway, so it may hold only the
			// folders found before the error.
			state.childFoldersByFolder.put(dir, list);
		}
	}

	/**
	 * Returns the paths of the folders containing audio files on all scan roots.
	 * A root with more than 15 such subfolders is returned itself instead.
	 */
	public ArrayList<String> findAudioRootFolders() {
		if (state == null) {
			return new ArrayList<String>();
		}
		Set<File> roots = AppState.getStorageRoots(context);
		List<File> folders = new ArrayList<File>();
		for (File root : roots) {
			// Roots the user removed are skipped.
			if (state != null && state.removedRootFolders != null && state.removedRootFolders.contains(root.getAbsolutePath())) {
				continue;
			}
			List<File> subfolders = findAudioSubfolders(root);
			if (subfolders == null) {
				continue;
			}
			// Example: a root with 16 audio folders is returned as one entry, while one with 15
			// returns those 15; the count includes the root itself when it holds audio directly.
			if (subfolders.size() > 15) {
				folders.add(root);
				continue;
			}
			folders.addAll(subfolders);
		}
		for (File folder : folders) {
			AppLog.info("MFP.ScanTools", "Found audio Root Folder:  " + folder.getAbsolutePath());
		}
		ArrayList<String> paths = new ArrayList<String>();
		for (File folder : folders) {
			paths.add(folder.getAbsolutePath());
		}
		return paths;
	}

	/**
	 * Starts the depth-first search at depth 0; null means no audio file was found.
	 */
	public File findFirstAudio(File folder) {
		return findFirstAudioInTree(folder, 0, null);
	}

	/**
	 * Reads the properties file of the given folder item and returns its stored time,
	 * or 0 if there is no valid properties file.
	 */
	public long loadFolderProperties(FileItem f) {

		final String propertiesBaseName = AppState.favoritesPlaylistName;
		if (f == null || f.folder == null) {
			return 0;
		}
		File checkFile;
		// Chooses the properties file: checked items use <folder name>.properties in the playlists
		// folder, hideFlat items the favorites playlist name with .properties beside the playlists
		// folder, and other folders a hidden file inside the folder itself.
		if(f.isChecked && state.playlistsDir != null) {
			checkFile = new File(state.playlistsDir, f.folder.getName() + ".properties");
		} else if (f.hideFlat && state.playlistsDir != null) {
			checkFile = new File(state.playlistsDir.getParentFile(), propertiesBaseName + ".properties");
		} else {
			checkFile = new File(f.folder, ".music_folder_player.properties");
		}
		long lastModified = checkFile.lastModified();
		// The copy in the app directory wins only when its modification time is strictly newer;
		// File.lastModified gives 0 for a missing file, so a missing copy never replaces an
		// existing one.
		if(state.getAppDirectory() != null) {
			// check to see if there is a newer properties file
			File appDirFile = f.getPropertiesFile(state.getAppDirectory());
			if(appDirFile.lastModified() > lastModified) {
				// use the later file
				checkFile = appDirFile;
			}
		}
		if(!checkFile.exists()) {
			return 0;
		}
		try {
			long newLastModified = parseFolderProperties(checkFile, f);
			// Contents judged invalid or outdated (0) cause the file to be deleted; a read error
			// returns 1, so an unreadable file is kept.
			if(newLastModified <= 0) {
				// delete the file since it contains outdated information
				checkFile.delete();
			}
			return newLastModified;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Parses the given properties file into the folder item.
	 *
	 * @return the stored time, 1 if the file could not be read, or 0 if its content is invalid or outdated
	 */
	public long parseFolderProperties(File checkFile, FileItem f) {
		FileInputStream fis = null;
		Properties pr = new Properties();

		try {
			fis = new FileInputStream(checkFile);
			pr.load(fis);
		} catch(Exception e) {
			return 1;
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch (Exception e) {}
			}
		}

		// All four keys must be present or the contents count as invalid.
		if(!pr.containsKey("file") || !pr.containsKey("filesize") || !pr.containsKey("time") || !pr.containsKey("position")) {
			return 0;
		}
		String filePath;
		File fileFolder;
		// For plain folders the stored file name is resolved inside the folder; checked and
		// hideFlat items must also store a folder path to resolve it against.
		if(!f.isChecked && !f.hideFlat) {
			filePath = pr.get("file").toString().trim();
			fileFolder = f.folder;
		} else {
			if(!pr.containsKey("folder")) {
				return 0;
			}
			String folderPath = pr.get("folder").toString().trim();
			fileFolder = new File(folderPath);
			filePath = pr.get("file").toString().trim();
		}

		// Example: folder "/m/A" with file "x.mp3" gives /m/A/x.mp3, which must still exist.
		File lastPlayedFile = new File(fileFolder, filePath);

		if(!lastPlayedFile.exists()) {
			return 0;
		}

		int filesize;
		long time;
		// check filesize
		try {
			// The size is parsed as int, so a value outside int range fails to parse and the file
			// counts as invalid.
			filesize = Integer.parseInt(pr.get("filesize").toString().trim());
		} catch(NumberFormatException nfe) {
			// invalid file
			return 0;
		}
		// The stored size must equal the file's current length exactly, byte for byte.
		if(lastPlayedFile.length() != filesize) {
			// filesize doesn't match, the properties file is outdated
			return 0;
		}

		try {
			// lastPosition is written before the time is parsed, so a bad time returns 0 with the
			// position already set on the item.
			f.lastPosition = Integer.parseInt(pr.get("position").toString().trim());
			time = Long.parseLong(pr.get("time").toString().trim());
		} catch(NumberFormatException nfe) {
			// invalid time
			return 0;
		}
		// The last played file and progress flag are set only when every check passed.
		f.lastPlayedFile = lastPlayedFile;
		f.hasProgress = Boolean.TRUE;
		return time;
	}

	/**
	 * Compares whole path components rather than string prefixes. Example: parent /storage/emu and
	 * child /storage/emulated/0 differ in "emu" versus "emulated", giving false. For parent "/"
	 * the split yields no components, so every child path gives true; equal files give true before
	 * any splitting.
	 */
	public static boolean isSubPath(File parent, File child) {
		if(parent == null || child == null) {
			return false;
		}
		if(parent.equals(child)) {
			return true;
		}
		String path1 = parent.getAbsolutePath();
		String path2 = child.getAbsolutePath();
		String[] list1 = new File(path1).getAbsolutePath().replace('\\', '/').split("/");
		String[] list2 = new File(path2).getAbsolutePath().replace('\\', '/').split("/");
		// A child with fewer components than the parent cannot lie below it.
		if(list2.length < list1.length) {
			return false;
		}
		for(int i=0; i<list1.length; i++) {
			if(!list1[i].equals(list2[i])) {
				return false;
			}
		}
		return true;
	}

}
