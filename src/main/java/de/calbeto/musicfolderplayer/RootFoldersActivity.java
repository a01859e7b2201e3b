/*
 * Lets the user edit the list of root music folders, switching the container between a list
 * fragment and a folder-browser fragment. onCreate copies the starting list from the settings into
 * static fields, along with a joined string of the original paths, and the fragments report edits
 * through listeners that onAttachFragment attaches. Adds and replacements change folderPaths in
 * place, while onSave hands the list back to the settings and finishes with RESULT_OK. The static
 * state survives recreation through onSaveInstanceState.
 */
package de.calbeto.musicfolderplayer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RootFoldersActivity extends AppCompatActivity {
    private int themeResId;

    /**
     * True once the working list may differ from what was loaded; onBackPressed only closes the
     * screen while this is false.
     */
    private static boolean changed;
    /**
     * Working list of absolute paths, static so getFolderPaths can serve it without an instance;
     * onCreate replaces it on every fresh start or restore.
     */
    private static List<String> folderPaths;
    /**
     * All loaded paths joined with no separator, for example ["/a", "/b"] becomes "/a/b";
     * onChanged compares a fresh join against it.
     */
    private static String originalPaths;
    /**
     * Created on the first onRemoved call; being a set, a path removed twice is stored once.
     */
    private static Set<File> removedFolders;

    AppState settings;

    /**
     * A linear scan on the absolute path makes a duplicate a silent no-op that leaves changed as
     * it was; a new path is appended at the end.
     */
    private void addFolder(File file) {
        for (String path: folderPaths) {
            if (path.equals(file.getAbsolutePath())) {
                return;
            }
        }

        folderPaths.add(file.getAbsolutePath());
        changed = true;
    }

    /**
     * Hands out the live list itself, so changes made through it land directly in the working
     * list.
     */
    public static List<String> getFolderPaths() {
        return folderPaths;
    }

    /**
     * commitNow runs the replace synchronously, so the new list fragment is attached, and has its
     * listener from onAttachFragment, before this returns.
     */
    private void showRootFolderList() {
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.container, RootFoldersFragment.newInstance())
            .commitNow();
    }

    /**
     * Every fragment instance placed in the container is wired here, so a newly created fragment
     * gets a fresh listener bound to the current static state.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof FolderBrowserFragment) {
            ((FolderBrowserFragment)fragment).setListener(new FolderBrowserFragment.BrowserListener() {
                @Override
                public void onCancel() {
                    showRootFolderList();
                }

                @Override
                public void onSelect(File newFile, File oldFile) {
                    // No folder picked: go back to the list without touching it.
                    if (newFile == null) {
                        showRootFolderList();
                        return;
                    }

                    // Picking the same folder again counts as no edit.
                    if (newFile.equals(oldFile)) {
                        showRootFolderList();
                        return;
                    }

                    // With no previous folder this is an add, and addFolder skips duplicates.
                    if (oldFile == null) {
                        addFolder(newFile);
                        showRootFolderList();
                        return;
                    }

                    // Replaces the old path in place to keep its position, e.g. ["/a", "/b"] with
                    // old "/b" and new "/c" finds index 1 and gives ["/a", "/c"]; if the old path
                    // is absent nothing changes.
                    int index = 0;
                    boolean found = false;
                    for (String path: folderPaths) {
                        if (path.equals(oldFile.getAbsolutePath())) {
                            found = true;
                            break;
                        }
                        index++;
                    }

                    if (found) {
                        folderPaths.set(index, newFile.getAbsolutePath());
                        changed = true;
                    }
                    showRootFolderList();
                }
            });
        } else if (fragment instanceof RootFoldersFragment) {
            ((RootFoldersFragment)fragment).setListener(new RootFoldersFragment.RootFoldersListener() {
                @Override
                public void onCancel() {
                    // Discards the edit: both the local flag and settings.foldersChanged are
                    // cleared before finishing.
                    changed = false;
                    settings.foldersChanged = false;
                    setResult(RESULT_CANCELED);
                    finish();
                }

                @Override
                public void onSave(
                    List<String> selectedFolders) {

                    // The fragment's list is adopted only when its size equals the working list's
                    // size; e.g. 3 paths against 3 are taken, while 2 against 3 clears
                    // customFolderList. Both branches finish with RESULT_OK.
                    if (selectedFolders != null && selectedFolders.size() == folderPaths.size()) {
                        // The same list object now backs both folderPaths and
                        // settings.customFolderList, so a later change through one shows in the
                        // other.
                        folderPaths = selectedFolders;
                        changed = true;
                        settings.customFolderList = selectedFolders;
                        settings.foldersChanged = true;
                    } else {
                        settings.customFolderList = null;
                        settings.foldersChanged = false;
                    }

                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onAdd() {
                    // Opens the browser with a null argument for adding a folder; commitNow gives
                    // it its listener at once.
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, FolderBrowserFragment.newInstance(null))
                            .commitNow();
                }

                @Override
                public void onChanged() {
                    // Rebuilds the join exactly as onCreate does. Because the join has no
                    // separator, ["/a", "/b"] and ["/a/b"] compare equal and count as unchanged.
                    String newPath = "";
                    for (String path: folderPaths) {
                        newPath += path;
                    }

                    changed = ! (newPath.equals(originalPaths));
                }

                @Override
                public void onRemoved(String absolutePath) {
                    if (removedFolders == null) {
                        removedFolders = new HashSet<>();
                    }

                    // Any removal marks the list changed, even if the same path is added back
                    // later.
                    changed = true;
                    removedFolders.add(new File(absolutePath));
                }

            });
        }
    }

    @Override
    public void onBackPressed() {
        // In the browser a back press confirms the current selection; in the list it closes only
        // when nothing changed, otherwise the press is consumed and the screen stays open.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof FolderBrowserFragment) {
            ((FolderBrowserFragment) fragment).confirmSelection();
        } else {
            if (!changed) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings are needed first because the theme choice depends on them and must be applied
        // before super.onCreate.
        settings = AppState.getInstance(this.getApplicationContext(), null);

        themeResId = settings.isDarkTheme(getResources()) ? R.style.FullScreenDarkAlertDialog : R.style.FullScreenLightAlertDialog;
        // setTheme has to precede super.onCreate and setContentView, or the inflated views keep
        // the default theme.
        setTheme(themeResId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root_folders);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // After recreation the fragment manager restores whichever fragment was showing, so the
        // list is only added on a fresh start.
        if (savedInstanceState == null) {
            showRootFolderList();
        }

        // After recreation the unsaved edits come back from the saved state. Otherwise a pending
        // selection takes priority over the saved paths; both are copied so edits do not touch
        // the settings lists until saved.
        if (savedInstanceState != null) {
            RootFoldersActivity.folderPaths = savedInstanceState.getStringArrayList("folderPaths");
            RootFoldersActivity.originalPaths = savedInstanceState.getString("originalPaths");
            RootFoldersActivity.changed = savedInstanceState.getBoolean("changed");
            return;
        }
        if (settings.customFolderList != null) {
            RootFoldersActivity.folderPaths = new ArrayList<>(settings.customFolderList);
        } else {
            RootFoldersActivity.folderPaths = new ArrayList<>(settings.audioRootFolders);
        }

        // Built once per fresh load, as the baseline onChanged compares against.
        RootFoldersActivity.originalPaths = "";
        for (String path: RootFoldersActivity.folderPaths) {
            RootFoldersActivity.originalPaths += path;
        }

        RootFoldersActivity.changed = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores a copy of the list, together with the baseline and the flag, so onCreate can
        // restore all three after recreation.
        outState.putStringArrayList("folderPaths", new ArrayList<>(folderPaths));
        outState.putString("originalPaths", originalPaths);
        outState.putBoolean("changed", changed);
    }

}
