/*
 * Lets the user walk the device's folders and pick one, reporting the choice through a
 * BrowserListener. With no open folder the list shows the storage roots; opening a root makes it
 * the storage root and lists its children behind an overview or back entry, and each click
 * rebuilds the list through currentEntries(). The open folder, its storage root and label, and the
 * start folder live in static fields, so they outlive the view and are shared by every instance. A
 * media broadcast receiver, registered in onResume and removed in onPause, returns the list to the
 * storage overview when storage is mounted or removed.
 */
package de.calbeto.musicfolderplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FolderBrowserFragment extends Fragment {

    /**
     * "/" is never a valid selection: the select button stays disabled while it is open.
     */
    private static final File rootDir = new File("/");

    private static File storageRoot;
    private static String storageRootLabel;

    /**
     * Null means the storage overview is shown instead of a folder listing.
     */
    private static File currentFolder;

    /**
     * Set only from the "initial-folder" argument and handed back unchanged in onSelect.
     */
    private static File initialFolder;

    private FolderItemAdapter adapter;

    private BrowserListener listener;

    private FlexibleAdapter.OnItemClickListener itemClickListener;

    private TextView pathView;

    private Button selectButton;

    private StorageHelper storageAccess;

    /**
     * Runs only while registered between onResume and onPause, and reacts to the same five actions
     * the filter adds.
     */
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED)
                    || action.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED)
                    || action.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED)
                    || action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL)
                    || action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)) {
                // Always shows the storage overview, even while a folder is open, and clears the
                // open folder and its storage root as the overview entry does.
                storageRoot = null;
                storageRootLabel = null;
                currentFolder = null;
                FolderBrowserFragment.this.selectButton.setEnabled(false);
                FolderBrowserFragment.this.pathView.setText(R.string.label_all);
                // Fetched directly rather than through currentEntries(), but the result matches it
                // because currentFolder was just set to null.
                List<StorageRoot> storageRoots = FolderScanner.getStorageRoots(getContext(), true);
                List<IFlexible> items = FolderBrowserFragment.this.toItems(storageRoots);
                FolderBrowserFragment.this.adapter.updateDataSet(items);
            }
        }
    };

    /**
     * Picks the longest storage-root path that prefixes the folder path: for
     * /storage/emulated/0/Music with roots /storage and /storage/emulated/0, the second wins
     * because 19 characters beat 8. When nothing matches, the previous static values stay.
     */
    private void updateStorageRoot(File folder) {

        if (folder == null) {
            return;
        }

        int storagePathLen = 0;

        List<StorageRoot> roots = FolderScanner.getStorageRoots(this.getContext(), true);
        for (StorageRoot root : roots) {
            // A plain string prefix test, so the root path must match the folder path from its
            // first character.
            if (folder.getAbsolutePath()
                    .startsWith(root.getFile().getAbsolutePath())
                    && root.getFile().getAbsolutePath().length() > storagePathLen) {
                storageRoot = root.getFile();
                storageRootLabel = root.getName();
                storagePathLen = root.getFile().getAbsolutePath().length();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.folder_browser_view, container, false);

        Bundle args = getArguments();
        // Arguments override the static state; without them the browser reopens at whatever folder
        // was last left open.
        if (args != null && args.getString("initial-folder") != null) {
            initialFolder = new File(args.getString("initial-folder"));
            currentFolder = new File(args.getString("initial-folder"));
            updateStorageRoot(currentFolder);
        }

        this.pathView = view.findViewById(R.id.folder_browser_path);
        // Set before the adapter exists, because the label depends only on currentFolder.
        this.pathView.setText(currentFolder == null ? this.getString(R.string.label_all) : currentFolder.getAbsolutePath());

        List<IFlexible> items = currentEntries();

        adapter = new FolderItemAdapter(items);
        RecyclerView rv = view.findViewById(R.id.folder_list);
        rv.setLayoutManager(new SmoothScrollLinearLayoutManager(rv.getContext()));
        rv.setAdapter(adapter);

        itemClickListener = new FlexibleAdapter.OnItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position) {

                // Every path returns true, so the click counts as handled even when it is ignored;
                // items lacking a type or file are skipped.
                FileItem item = (FileItem) FolderBrowserFragment.this.adapter.getItem(position);
                if (item == null || item.getType() == null || item.getFile() == null) {
                    return true;
                }

                // ignore files
                if (item.getType() == FileItem.ItemType.FILE) {
                    return true;
                }

                // Mirrors the media receiver: clears the static position and shows the storage
                // roots again.
                if (item.getType() == FileItem.ItemType.STORAGE_OVERVIEW) {

                    storageRoot = null;
                    storageRootLabel = null;
                    currentFolder = null;

                    FolderBrowserFragment.this.selectButton.setEnabled(false);
                    FolderBrowserFragment.this.pathView.setText(R.string.label_all);

                    List<IFlexible> items = FolderBrowserFragment.this.currentEntries();
                    FolderBrowserFragment.this.adapter.updateDataSet(items);
                    return true;
                }

                // Only a click from the overview, where the items are storage roots, sets the root
                // and its label; deeper clicks keep them so listEntries can label the back entry
                // with the root name.
                if (currentFolder == null) {
                    storageRoot = item.getFile();
                    storageRootLabel = item.getLabel();
                }

                currentFolder = item.getFile();

                // opening a folder with this name crashes the app on purpose
                if (currentFolder.getName().equals("CrashTest_MusicFolderPlayer")) {
                    // Throwing null raises a NullPointerException, so nothing after this runs for
                    // that folder.
                    new CrashTrigger().trigger();
                }


                // Select is allowed for any opened folder except "/" itself.
                FolderBrowserFragment.this.selectButton.setEnabled(!rootDir.equals(currentFolder));
                FolderBrowserFragment.this.pathView.setText(currentFolder.getAbsolutePath());
                List<IFlexible> items = FolderBrowserFragment.this.currentEntries();
                FolderBrowserFragment.this.adapter.updateDataSet(items);

                return true;
            }
        };
        adapter.addListener(itemClickListener);


        Button cancelButton = view.findViewById(R.id.btn_folder_browser_cancel);
        cancelButton.setOnClickListener(this::onCancelClick);

        selectButton = view.findViewById(R.id.btn_folder_browser_select);
        selectButton.setOnClickListener(this::onSelectClick);

        // Same rule as after a click: no selection from the overview or at "/".
        selectButton.setEnabled(currentFolder != null && !rootDir.equals(currentFolder));

        // Below API level R the helper stays null, and listEntries types every entry only by
        // isDirectory().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            storageAccess = StorageHelper.createSafHelper(
                    this.getContext(),
                    AppState.getInstanceOrNull());
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        Activity a = this.getActivity();
        if (a == null) {
            return;
        }

        a.unregisterReceiver(mediaReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter storageFilter = new IntentFilter();
        storageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        storageFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        storageFilter.addAction(Intent.ACTION_MEDIA_REMOVED);

        storageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        storageFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);

        // Media broadcasts carry the mount path as a file URI, and a filter without a data scheme
        // does not match intents that have data, so the receiver would never fire without this
        // line.
        storageFilter.addDataScheme("file");

        Activity a = this.getActivity();
        if (a == null) {
            return;
        }

        a.registerReceiver(mediaReceiver, storageFilter);
    }

    /**
     * Passing null leaves the arguments unset, so onCreateView keeps the static folder state.
     */
    public static FolderBrowserFragment newInstance(File initialPath) {
        FolderBrowserFragment frag = new FolderBrowserFragment();

        if (initialPath != null) {
            Bundle args = new Bundle();
            args.putString("initial-folder", initialPath.getAbsolutePath());
            frag.setArguments(args);
        }

        return frag;
    }

    private List<IFlexible> currentEntries() {

        if (currentFolder == null) {
            List<StorageRoot> storageRoots = FolderScanner.getStorageRoots(this.getContext(), true);
            return this.toItems(storageRoots);
        } else {
            return this.listEntries(currentFolder);
        }
    }

    /**
     * The first entry is either a jump to the overview (at the storage root or at "/") or a back
     * entry to the parent.
     */
    private List<IFlexible> listEntries(File currentFolder) {

        List<IFlexible> result = new ArrayList<>();
        // listFiles() gives null when the folder cannot be read or is not a directory; that case
        // falls back to findStorageRoots below.
        File[] children = currentFolder.listFiles();

        if (currentFolder.equals(storageRoot) || currentFolder.getParentFile() == null) {
            // add entry to jump back to storage root overview; "/" has no parent to go back to
            result.add(new FileItem(currentFolder, FileItem.ItemType.STORAGE_OVERVIEW, this.getString(2131689514)));
        } else {
            if (currentFolder.getParentFile() != null) {

                if (currentFolder.getParentFile().equals(storageRoot)) {
                    // add back entry and use storage root name (ie SDCard)
                    result.add(new FileItem(currentFolder.getParentFile(), FileItem.ItemType.BACK, storageRootLabel));
                } else {
                    // use parent as back directory
                    result.add(new FileItem(currentFolder.getParentFile(), FileItem.ItemType.BACK, null));
                }
            }
        }

        // For example, an unreadable /storage/emulated is searched for numbered children such as
        // /storage/emulated/0.
        if (children == null) {
            children = findStorageRoots(currentFolder.getAbsolutePath());
        }

        if (children == null) {
            return result;
        }

        // Sorts in place, so the loop adds items in sorted order after the fixed first entry.
        SortHelper.sortFiles(children, AppState.getInstanceOrNull());

        for (File file : children) {

            // Entries handled through SAF are always listed as files, even directories, so clicks
            // on them are ignored.
            if (this.storageAccess != null && this.storageAccess.isFileViaSaf(file)) {
                result.add(new FileItem(file, FileItem.ItemType.FILE, null));
                continue;
            }

            if (file.isDirectory()) {
                result.add(new FileItem(file, FileItem.ItemType.FOLDER, null));
            } else {
                result.add(new FileItem(file, FileItem.ItemType.FILE, null));
            }
        }

        return result;
    }

    /**
     * Unknown root types fall back to FOLDER; the root's name becomes the item label.
     */
    private List<IFlexible> toItems(List<StorageRoot> roots) {

        List<IFlexible> items = new ArrayList<>();

        for (StorageRoot root : roots) {

            FileItem.ItemType type;
            switch (root.getType()) {
                case INTENAL_STORAGE:
                    type = FileItem.ItemType.INTENAL_STORAGE;
                    break;
                case SD_CARD:
                    type = FileItem.ItemType.SD_CARD;
                    break;
                case USB_STORAGE:
                    type = FileItem.ItemType.USB_STORAGE;
                    break;
                case EXTENAL_STORAGE:
                    type = FileItem.ItemType.EXTENAL_STORAGE;
                    break;
                default:
                    type = FileItem.ItemType.FOLDER;
            }

            items.add(new FileItem(root.getFile(), type, root.getName()));
        }

        return items;
    }

    /**
     * Climbs at most ten levels and returns the ancestor directly under "/": /storage/emulated
     * gives /storage. It returns null for "/" itself or when no such ancestor turns up within ten
     * steps.
     */
    private File findStorageRoot(File path) {

        File currentPath = path;
        for (int i = 0; i < 10; i++) {

            if (currentPath.getParentFile() == null) {
                return null;
            }

            if (currentPath.getParent().equals("/")) {
                return currentPath;
            }

            currentPath = currentPath.getParentFile();
        }

        return null;
    }

    /**
     * Collects the numbered subfolders 0 to 19 that exist under the path. Only when the path is
     * "/" does it also add the top-level folder of each known mountpoint that exists. The set
     * drops duplicates such as /storage reached from several mountpoints; the result may be empty
     * but is never null.
     */
    private File[] findStorageRoots(String path) {

        // try to find mounted storage subdirectories
        // ie sdcard or usb devices

        List<String> mountpoints = new ArrayList(Arrays.asList(AppState.knownExternalStoragePaths));
        mountpoints.add("/storage/emulated/");

        Set<File> results = new HashSet<>();

        for (int i = 0; i < 20; i++) {
            File candidate = new File(path, "" + i);
            if (candidate.exists()) {
                results.add(candidate);
            }
        }

        if (path.equals(rootDir.getAbsolutePath())) {

            // also search specific mountpoints
            for (String mp : mountpoints) {
                File mountpoint = new File(mp);
                if (!mountpoint.exists()) {
                    continue;
                }
                File folder = this.findStorageRoot(mountpoint);
                if (folder != null) {
                    results.add(folder);
                }
            }
        }

        return results.toArray(new File[0]);
    }

    /**
     * With no folder open this acts like cancel. Otherwise it clicks the first entry, which leads
     * to the overview or to the parent folder, so it acts as one step back.
     */
    void confirmSelection() {
        if (currentFolder == null) {
            if (this.listener != null) {
                this.listener.onCancel();
            }
        } else {
            // the first entry normally leads one level up
            this.itemClickListener.onItemClick(null, 0);
        }
    }

    public void setListener(BrowserListener listener) {
        this.listener = listener;
    }

    public interface BrowserListener {
        void onSelect(File target, File initialFolder);

        void onCancel();
    }

    private void onCancelClick(View view) {
        if (this.listener != null) {
            this.listener.onCancel();
        }
    }

    /**
     * initialFolder is static, so it may still hold the start folder given to an earlier instance.
     */
    private void onSelectClick(View view) {
        if (this.listener != null) {
            this.listener.onSelect(currentFolder, initialFolder);
        }
    }

    private class CrashTrigger {
        void trigger() {
            throw null;
        }
    }
}
