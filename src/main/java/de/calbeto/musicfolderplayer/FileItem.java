/*
 * Models a library entry (a folder, track, playlist or virtual view) and also a row in a
 * FlexibleAdapter list of files, folders and storage roots. Static state set once at class load
 * gives the external storage prefix used to shorten paths, and the static labels can be replaced
 * before items are built. Callers fill the files, folders and subfolderList lists, then getFileAt
 * and countItems map list indexes onto them. nextFile draws tracks from a shuffled copy of files
 * and uses AppState to skip recently played ones. bindViewHolder renders the row-style items,
 * which are built through the ItemType constructor.
 */
package de.calbeto.musicfolderplayer;

import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A folder, track or playlist of the library, and the list row for a file, folder, storage root or
 * playlist; equality, hashing and ordering go by the file alone, so label and type are ignored.
 */
public class FileItem extends AbstractFlexibleItem<FileItem.ItemViewHolder> implements Comparable<FileItem> {
	
	public enum CoverState { UNKNOWN, EMBEDDED_COVER_FOUND, EMBEDDED_COVER_NOT_FOUND }
	/**
	 * Shared by every item; updateInfo reads these labels when it builds subtitles, so a
	 * replacement only affects subtitles built after it.
	 */
	static String audioFilesLabel = "Audio files:";
	static String foldersLabel = "Folders:";
	static String playlistsLabel = "Playlists:";
	private static String storagePrefix;
	private static String storageLabel = "Internal Storage";
	static String detailsLabel = "No details available.";

	public static void setStorageLabel(String storageLabel_) {
		storageLabel = storageLabel_;
	}

	public static void setDetailsLabel(String detailsLabel_) {
		detailsLabel = detailsLabel_;
	}
	/**
	 * Cached so that the constructor can cut the prefix off a path without measuring it again.
	 */
	private static final Integer storagePrefixLength;
	static {
		// The prefix always ends with "/", so the cut path has no leading slash: with prefix
		// "/storage/emulated/0/", the path "/storage/emulated/0/Music/a.mp3" becomes
		// "Music/a.mp3".
		String p = Environment.getExternalStorageDirectory().getAbsolutePath();
		if(p.endsWith("/"))
			storagePrefix = p;
		else
			storagePrefix = p + "/";
		storagePrefixLength = storagePrefix.length();
	}

	private FileItem() {		
	}
	
	public static void noop(String msg)
	{
		
	}
	/**
	 * Static initializers run in textual order, so this block must stay below the one that sets
	 * storagePrefix, because the constructor calls startsWith(storagePrefix).
	 */
	private final static FileItem rootFolder;
	/**
	 * These are marker File objects that are matched with equals; getFileAt returns them as
	 * virtual entries, and sortFolders looks for them inside folders.
	 */
	public final static File flatView = new File("____FLAT_VIEW____");
	public final static File groupedView = new File("____GROUPED_VIEW____");
	public final static File favoritesView = new File("____FAVORITES_VIEW____");
	public final static File playlistsView = new File("____PLAYLISTS_VIEW____");

	static {
		rootFolder = new FileItem(new File("/"), 1, null, true);
		rootFolder.displayName = "---";//ROOT-Folder
		rootFolder.summary = "---";
		rootFolder.relativePath = "---";
		rootFolder.subtitle = "---";
	}

	/**
	 * In modes 0 and 1, relativePath becomes the path minus the storage prefix; in any other mode
	 * it stays "".
	 */
	public FileItem(File folder_, int iViewMode, File parentFolder, boolean showItemCounts) {
		folder = folder_;
		mode = iViewMode;
		this.parentFolder = parentFolder;
		this.showItemCounts_ = showItemCounts;
		if(folder.getAbsolutePath().equals("/storage/emulated/0")) {
				displayName = storageLabel;
		} else if(AppState.hideFileExtensionGlobal && folder.isFile()) {
			String tmp = folder.getName();
			int pos = tmp.lastIndexOf('.');
			// A name whose only dot is at position 0, such as ".nomedia", keeps its full name,
			// while "song.mp3" shows as "song".
			if(pos<=0)
				displayName = folder.getName();
			else
				displayName = tmp.substring(0, pos);
		} else
			displayName = folder.getName();
		if(iViewMode == 0 || iViewMode == 1) {
			if(folder.getAbsolutePath().startsWith(storagePrefix)) {
				relativePath = folder.getAbsolutePath().substring(storagePrefixLength);
			} else
				relativePath = folder.getAbsolutePath();
		}			
	}	

	public CoverState coverState = CoverState.UNKNOWN;

	public int mode = 0;
	public boolean changed = false;
	public boolean hasMetadata;
	private boolean hasContent;
	public int position = -1;

	public int depth = 0;
	public String summary = "";
	public String subtitle = "";

	public Boolean hasProgress = false;
	public File folder;
	
	public String displayName;
	public String relativePath = "";
	
	//ONLY FOR SONGS
	public int mediaId = -1;
	public String title = "";
	public String artist = "";
	public String album = "";
	public int durationMs;

	public File parentFolder; //OPTIONAL

	/**
	 * fileSet mirrors files so that addFile can reject duplicates in constant time, while files
	 * keeps their order; replaceFile keeps the two in step.
	 */
	public List<File> files = new ArrayList<File>();
	public Set<File> fileSet = new HashSet<File>();

	// the subfolders listed in the explorer view (the playlists in the playlists view)
	public ArrayList<File> subfolderList = new ArrayList<File>();
	public List<File> folders = new ArrayList<File>();
	// a playlist's tracks in the order they were added
	public List<File> orderedFiles = new ArrayList<File>();
	public String playlistName;
	
	// shuffled copy of files, consumed by nextFile
	public List<File> pendingFiles;

	public File mediaFile;
	public File metadataFile;
	public File lastPlayedFile;
	public String url;

	public boolean isEmpty;
	public boolean isPlaylist;
	public boolean isPlaylists;
	public boolean isFavorites;
	public boolean isAudioRoot;
	public boolean isTopLevel;
	
	
	public boolean locked;
	public boolean hideFlat;
	public boolean showPlaylists;
	public boolean isChecked;
	public boolean isExpanded;
	public boolean selected;
	public boolean isPlayable;
	public boolean isDirty;
	public boolean isLoaded;
	public boolean isHidden;

	public long timestamp;
	public boolean showItemCounts_;
	public int lastPosition;
	private String hashName;
	// index into pendingFiles of the next file to return
	private int queueIndex;

	
	/**
	 * Builds a name of the form "." + 32 lowercase hex digits of the MD5 of key + ".properties",
	 * which is 44 characters in all; it returns null if MD5 is unavailable.
	 */
	public final static String hashFileName(String key)
	{
		String hashFileName = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5"); 
			md5.update(key.getBytes());
			byte[] hash = md5.digest();
			StringBuilder sb = new StringBuilder();
			sb.append('.');
			for (byte element : hash) {
				String keyStr = Integer.toHexString(0xFF & element);
				// Pads single-digit bytes, so 0x0A becomes "0a" and not "a", which keeps every
				// name the same length.
				while (keyStr.length() < 2)
					keyStr = "0" + keyStr;
				sb.append(keyStr);
			}
			sb.append(".properties");
			hashFileName = sb.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return hashFileName;
	}
	
	/**
	 * Truncates to whole seconds: 125900 ms gives 125 s, which is 2 minutes and 5 seconds, shown
	 * as "2:05".
	 */
	private String formatDuration(int duration ){
        duration = duration/1000;
        int minutes = duration/60;
        int seconds = duration - minutes*60;
        return String.format("%d:%02d",  minutes, seconds);
	}
	
	public void addFile(File f) {
		if(!fileSet.contains(f)) {
			files.add(f);
			fileSet.add(f);
		}
	}

	public String getMediaUri() {
		if(mediaFile != null) {
			return "file://"+mediaFile.getAbsolutePath();
		}
		return null;
	}

	/**
	 * Mode 2 always points at the folder itself. Otherwise, mediaOnly prefers the media file, the
	 * metadata file comes before the media file, and "" means there is no source.
	 */
	public String getSourceUri(boolean mediaOnly) {
		
		if(mode == 2)
			return "MediaMetadataRetriever://" + folder.getAbsolutePath();

		
		if(mediaOnly && mediaFile != null) {
			return "file://"+mediaFile.getAbsolutePath();
		}
		else if(metadataFile != null){
			return "MediaMetadataRetriever://" + metadataFile.getAbsolutePath();
		}
		else if(mediaFile != null) {
			return "file://"+mediaFile.getAbsolutePath();
		}
		else {
			return "";
		}
	}

	/**
	 * Index 0 may be a virtual entry (flat view, current root or parent folder); after it come
	 * folders (the subfolder list when listType_ is 1 and not locked), then files. Out of range returns
	 * null.
	 */
	public File getFileAt(int index, int listType_, AppState appState) {
			// Example with listType_ 1, an unlocked item, a parent, 2 subfolders and 3 files, and
			// no virtual entry: index 0 is the parent, 1 and 2 are subfolders, 3 to 5 are files,
			// and 6 returns null.
			if(mode == 2)
				return null;
			if(files==null)
				return null;
			if(folders==null)
				return null;
			if(subfolderList==null)
				return null;
			if(index < 0)
				return null;
			if(index == 0) {
				if(listType_ == 0) {
					if(!appState.audioFolderMode)
					{
						if(!showPlaylists)
							return flatView;
					}
					else
					{
						if(hideFlat)
							return flatView;
						if(!locked && !showPlaylists)
							return appState.currentRootFolder;
					}
					
				}
				// no virtual entry took index 0, so the parent folder occupies it
				if(parentFolder != null) {
					return parentFolder;
				}
			}
			
			// the parent folder occupies the first entry
			if(parentFolder!=null)
				index--;
			// Lists that are not subfolder lists, including every locked item, index into folders.
			List<File> sourceList = folders;
			if(listType_ == 1 && !locked)
				sourceList = subfolderList;
			if(sourceList.size() > index)
				return sourceList.get(index);
			index -= sourceList.size();
			if(files.size() > index)
				return files.get(index);
			
			return null;	
	}

	/**
	 * The hashed name is computed once from the folder path and cached, so a later setFolder call
	 * does not change it.
	 */
	public File getPropertiesFile(File appSettingsPath) {
		if(hashName == null) {
			hashName = hashFileName(folder.getAbsolutePath());
			if(appSettingsPath == null)
				return null;
		}
		return new File(appSettingsPath, hashName);
	}

	/**
	 * Each call restarts the queue with a new random order of every file.
	 */
	private void shuffleFiles(AppState appState) {
		if(files == null)
			return;
		pendingFiles = new ArrayList<File>(files);
		queueIndex = 0;
		try {
			Collections.shuffle(pendingFiles);
		}
		catch(Exception er)
		{
		}
		// With fewer than four files nothing is removed, so every file stays in the queue.
		if(pendingFiles.size()<4)
			return;
		if(appState != null)
			appState.removeRecentFiles(pendingFiles);
	}

	/**
	 * Requires appState and a non-empty files list; otherwise the caller gets next's folder, or
	 * null when next is null.
	 */
	public File nextFile(FileItem next, AppState appState) {
		if(appState != null && files != null && files.size() != 0) {
			try {
				if(pendingFiles == null) {
					shuffleFiles(appState);
				}
				if(pendingFiles==null)
					return next == null ? null : next.folder;
				// A single file is returned every time, without touching the queue or recording it
				// as recent.
				if(files.size()==1) {
					return files.get(0);
				} else {
					// When the queue runs out it is reshuffled, so every file is played once
					// before any repeat, apart from files removed as recent.
					if(queueIndex >= pendingFiles.size()) {
						try {
							shuffleFiles(appState);
						}
						catch(Exception er)
						{
						}
						queueIndex = 0;
					}
					// Recording the file lets the next shuffle leave it out through
					// removeRecentFiles.
					File result =  pendingFiles.get(queueIndex++);
					appState.trackRecentFile(result);
					return result;
				}
			}
			catch(Exception er)
			{
				return next.folder;
			}
		}
		if(next != null)
			return next.folder;
		return null;
	}

	public boolean hasMedia() {
		return hasContent;
	}

	/**
	 * Returns true when next's folder is the last entry of files.
	 */
	public boolean endsWithFolder(FileItem next) {
		if(files == null)
			return false;
		if(next == null)
			return false;
		if(files.size()==0)
			return false;
		return files.get(files.size()-1).equals(next.folder);
	}

	public void removeSubfolders(FileItem fileItem) {
		if(fileItem == null || fileItem.folder == null || folders == null)
			return;
		String parent = fileItem.folder.getAbsolutePath();
		Iterator<File> it = folders.iterator();
		while(it.hasNext()) {
			File child = it.next();
			if(child == null)
				continue;
			// The added "/" stops "/Music" from matching "/Music2", while "/Music" itself and
			// "/Music/Rock" are both removed.
			if(child.getAbsolutePath().equals(parent) || child.getAbsolutePath().startsWith(parent+"/"))//Linux_File-Separator
				it.remove();
		}
	}

	/**
	 * displayName is set to the plain file name here, with no storage label and no extension
	 * hiding, unlike in the constructor.
	 */
	public void setFolder(File folder_) {
		if(folder_ == null)
			return;
		folder = folder_;
		displayName = folder.getName();
	}

	public void replaceFile(File toRemove, File toAdd) {
		if(files == null || toRemove == null || toAdd == null)
			return;
		files.remove(toRemove);
		files.add(toAdd);
		fileSet.remove(toRemove);
		fileSet.add(toAdd);
		try {
			// The new file is appended first and then sorted into place; if sorting throws, it
			// stays at the end.
			SortHelper.sortList(files, AppState.getInstanceOrNull());
		}
		catch(Exception er) {
		}
	}

	public void setMetadata(int id, String sTitle, String sArtist, String sAlbum, int trackDuration) {
		this.hasMetadata = true;
		mediaId = id;
		title = sTitle;
		artist = sArtist;
		album = sAlbum;
		durationMs  = trackDuration;
		// This gives, for example, "Title - Artist - Album (3:07)" for 187000 ms.
		summary = String.format("%s - %s - %s (%s)", title, artist, album, formatDuration(trackDuration));
	}

	/**
	 * Only an existing regular file is accepted, and it sets hasContent, which hasMedia reports;
	 * nothing shown here clears it again.
	 */
	public void setMediaFile(File mediaFile_) {
		if(mediaFile_!=null && mediaFile_.isFile()) {
			mediaFile = mediaFile_;
			hasContent = true;
		}
	}

	public void setMetadataFile(File metadataFile_) {
		if(metadataFile_!=null && metadataFile_.isFile()) {
			metadataFile = metadataFile_;
			hasContent = true;
		}
	}

	/**
	 * Counts the parent entry plus files and, by kind, folders (0) or subfolders (1); matches the
	 * rows getFileAt can return, except virtual flat or root entries.
	 */
	public int countItems(int  kind) {
		int sum = 0;
		// Mode 2 items and items with a null list count 0. Example: a parent, 2 subfolders and 3
		// files with kind 1 count 6. A kind other than 0 or 1 counts only the files and the
		// parent.
		if(mode != 2 && files != null && folders != null && subfolderList != null) {
			sum += files.size();
			if(parentFolder!=null)
				++sum;
			if(kind == 0)
				sum += folders.size();
			else if(kind == 1)
				sum += subfolderList.size();
		}
		return sum;
	}
	
	@Override
	public String toString() {
		return folder.toString();
	}


	/**
	 * Locked and mode 2 items keep their order.
	 */
	public void sortFolders(AppState appState) {
		if(mode == 2)
			return;
		if(locked)
			return;
		try {
			if(files != null)
				SortHelper.sortList(files, appState);
			if(subfolderList != null)
				SortHelper.sortList(subfolderList, appState);
			// Presence is checked before sorting so that the views can be moved out of their
			// sorted places afterwards; favorites is inserted last, so it ends above playlists.
			boolean favFound = showPlaylists && folders.contains(favoritesView);
			boolean plFound = showPlaylists && folders.contains(playlistsView);
			if(folders != null)
				SortHelper.sortList(folders, appState);
			// keep the special views at the top, favorites first
			if(plFound)
			{
				folders.remove(playlistsView);
				folders.add(0, playlistsView);
			}
			if(favFound)
			{
				folders.remove(favoritesView);
				folders.add(0, favoritesView);
			}
		}
		catch(Exception er)
		{
		}
	}

	/**
	 * The full form reads, for example, "Audio files: 3, Folders: 2"; mode 3 shows only the file
	 * count, and a playlists item shows only the playlist count.
	 */
	public void updateInfo() {
		if(!showItemCounts_) {
			subtitle = "";
		} else if(mode == 3) {
			subtitle = audioFilesLabel + " " + (files==null?0:files.size());
		} else if(isPlaylists) {
			subtitle = playlistsLabel + " " + (subfolderList==null?0:subfolderList.size());
		} else {
			subtitle = audioFilesLabel + " " + (files==null?0:files.size()) + ", " + foldersLabel + " " + (subfolderList==null?0:subfolderList.size());
		}
	}

    /**
     * Only the ItemType constructor sets this, and bindViewHolder switches on it.
     */
    private ItemType type;
    public String label;
    private OnDeleteListener clickListener;

    public static interface OnDeleteListener {
        void onDeleteClick(int position);
    }


    public static enum ItemType {
        FILE, FOLDER, BACK, ROOT_FOLDER, 
        STORAGE_OVERVIEW, INTENAL_STORAGE, SD_CARD, USB_STORAGE, EXTENAL_STORAGE, ROOT_STORAGE
    }

    /**
     * Builds a list row; the library fields keep their defaults, and displayName stays null.
     */
    public FileItem(File file, ItemType type, String label ){
        this.folder=file;
        this.type=type;
        this.label=label;
    }

    public File getFile() {
        return folder;
    }

    public ItemType getType() {
        return type;
    }

    public void setClickListener(OnDeleteListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        // Classes are compared exactly, so a subclass instance is never equal to a FileItem, even
        // when both hold the same file.
        if ((obj == null) || (obj.getClass() != FileItem.class)) { return false; }
        FileItem fileItem = (FileItem)obj;
        return folder!=null?folder.equals(fileItem.folder):fileItem.folder==null;
    }

    @Override
    public int hashCode() {
        return folder!=null?folder.hashCode():0;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.file_item;
    }

    /**
     * The title and subtitle come from BACK, a non-empty label, or the file name with its parent
     * path, in that order; STORAGE_OVERVIEW later replaces the subtitle.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ItemViewHolder holder, int position, List<Object> payloads) {

        if (this.type == ItemType.BACK) {
            holder.titleView.setText(R.string.back);
            holder.subtitleView.setText(label == null ? folder.getAbsolutePath() : label);
        } else if (label!=null&&label.length()>0){
            holder.titleView.setText(label);
            holder.subtitleView.setText(folder.getAbsolutePath());
        }else{
            holder.titleView.setText(folder.getName());
            holder.subtitleView.setText(folder.getParent());
        }

        // only root folder rows delete on an icon tap; a recycled row drops that listener
        holder.iconView.setOnClickListener(null);
        holder.iconView.setClickable(false);
        switch (this.type) {
            case FILE: {
                holder.iconView.setImageResource(R.drawable.default_audio_image);
                break;
            }
            case FOLDER:
            case INTENAL_STORAGE:
            case SD_CARD:
            case USB_STORAGE:
            case EXTENAL_STORAGE:
            case ROOT_STORAGE:{
                holder.iconView.setImageResource(R.drawable.folder);
                break;
            }
            case STORAGE_OVERVIEW:{
                holder.iconView.setImageResource(2131230816);
                holder.subtitleView.setText(R.string.storages_page_title);
                break;
            }
            case BACK: {
                holder.iconView.setImageResource(2131230816);
                break;
            }
            case ROOT_FOLDER: {
                holder.iconView.setImageResource(android.R.drawable.ic_delete);
                holder.iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickListener != null) {
                            // The position is read when the tap happens, not when the row is
                            // bound, so it stays correct after rows move.
                            clickListener.onDeleteClick(holder.getFlexibleAdapterPosition());
                        }
                    }
                });
                break;
            }
        }

        // The selector is shown only while handle dragging is enabled.
        holder.selectionView.setVisibility(adapter.isHandleDragEnabled()?View.VISIBLE:View.GONE);

    }

    /**
     * Orders by File.compareTo, which agrees with equals because both use only the file.
     */
    @Override
    public int compareTo(FileItem o) {
        if (this.folder.compareTo(o.folder)<0)
            return -1;
        else if (this.folder.compareTo(o.folder)>0)
            return 1;
        else
            return 0;
    }

    @Override
    public ItemViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new ItemViewHolder(view,adapter);
    }

    class ItemViewHolder extends FlexibleViewHolder {
        ImageView iconView;
        TextView titleView;
        TextView subtitleView;
        ImageView selectionView;

        ItemViewHolder(View view, FlexibleAdapter adapter){
            super(view, adapter);
            iconView = view.findViewById(R.id.image);
            titleView = view.findViewById(R.id.name);
            subtitleView = view.findViewById(R.id.desc);
            selectionView = view.findViewById(R.id.selector);
            // The selector view also serves as the drag handle, which ties it to the handle-drag
            // visibility set in bindViewHolder.
            this.setDragHandleView(selectionView);
        }
    }

    public String getLabel() {
        return label;
    }
}
