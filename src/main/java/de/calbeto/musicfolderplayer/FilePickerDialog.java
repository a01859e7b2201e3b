/*
 * Shows a full-screen dialog that lists the subdirectories and then the files of one directory,
 * and lets the user walk the tree and pick a file. show() lists currentDir through browse(). A tap
 * on a directory entry or on ".." calls browse() again. A tap on a file closes the dialog and
 * passes the file to the file listener if its name ends with an added extension or no extension
 * was added. currentDir is static, so every instance shares it and a new dialog opens where the
 * last one left off. Extensions and the file listener need to be set before the user taps a file,
 * and from Android 11 on a StorageHelper also decides which entries count as files.
 */
package de.calbeto.musicfolderplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FilePickerDialog {

    /**
     * Shared by all instances; the constructor replaces it with the external storage root when it
     * is null, missing or not a directory.
     */
    private static File currentDir = null;

    public interface OnFileSelectedListener {
        void onFileSelected(File f);
    }

    public interface OnCancelListener {
        void onCancelled();
    }

    private final Activity act;
    private Dialog dialog;
    private ListView listView;
    private OnFileSelectedListener fileListener;
    private OnCancelListener cancelListener;
    /**
     * Null means every file is listed and selectable; otherwise it holds the lower-cased suffixes
     * added by addExtension().
     */
    private Set<String> extensionFilters = null;
    /**
     * Set only from Android 11 on; while it is null, browse() lists only readable files and
     * directories.
     */
    private StorageHelper storageFilter;

    public FilePickerDialog(Activity activity, AppState app) {

        act = activity;
        dialog = new Dialog(act);
        listView = new ListView(act);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The entry is a display name built by browse(), either ".." or the name of a
                // child of currentDir.
                String entry = (String) listView.getItemAtPosition(position);
                File target = resolveChild(entry);
                if (target.isDirectory()) {
                    browse(target);
                } else {
                    // Without added extensions every listed file is selectable. A tap on a file
                    // without a matching extension closes the dialog and selects nothing.
                    File selected = extensionFilters == null ? target : null;
                    if (extensionFilters != null) {
                        for (String extension : extensionFilters) {
                            // Suffix test on the lower-cased name, so "Song.MP3" matches an added
                            // "mp3" or ".MP3".
                            if (target.getName().toLowerCase().endsWith(extension))
                                selected = target;
                        }
                    }
                    dialog.dismiss();
                    if (selected != null)
                        fileListener.onFileSelected(selected);
                }
            }

        });
        dialog.setContentView(listView);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelListener != null)
                    cancelListener.onCancelled();
            }
        });

        if ((currentDir == null) || ((!currentDir.exists()) || (!currentDir.isDirectory())))
            currentDir = Environment.getExternalStorageDirectory();

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.R) {
            this.storageFilter = StorageHelper.createSafHelper(activity,app);
        }


    }

    private File resolveChild(String entry) {
        if (entry.equals(".."))
            return currentDir.getParentFile();
        else
            return new File(currentDir, entry);
    }

    private void browse(File parent) {
        // currentDir changes even when parent is gone, so the list keeps showing the previous
        // folder and the next show() starts from the missing path.
        currentDir = parent;
        if (!parent.exists()) return;

        File[] dirs = parent.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Entries the helper reports as reachable via SAF are never listed as directories.
                if ((storageFilter!=null) && storageFilter.isFileViaSaf(file)) return false;
                return (file.isDirectory() && file.canRead());
            }
        });

        File[] files = parent.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // With a helper, an entry counts as a file if it is a plain file or is reported
                // via SAF, and the canRead check below is skipped.
                boolean acceptFile = (storageFilter!=null)?(storageFilter.isFileViaSaf(file)) || file.isFile():file.isFile();
                if (!acceptFile) return false;
                if (storageFilter==null&&!file.canRead()) return false;
                if (extensionFilters == null) return true;
                for (String extension : extensionFilters) {
                    if (file.getName().toLowerCase().endsWith(extension))
                        return true;
                }
                return false;
            }
        });

        // listFiles() returns null for unreadable directories; for /storage/emulated and / a known
        // child is offered instead so browsing can go on, otherwise the list is empty.
        if (dirs == null) {
            if (parent.getAbsolutePath().equals("/storage/emulated"))
                dirs = new File[]{new File("/storage/emulated/0")};
            else if (parent.getAbsolutePath().equals("/")&&new File("/storage/emulated/0").exists()) {
                dirs = new File[]{new File("/storage")};
            }else
                dirs = new File[0];
        }
        if (files == null) {
            files = new File[0];
        }

        //Collections.sort() requires List object
        ArrayList<File> items = new ArrayList<File>();
        items.addAll(Arrays.asList(dirs));

        ArrayList<File> finalFiles = new ArrayList<File>();
        finalFiles.addAll(Arrays.asList(files));

        //keep the emulated storage reachable even if /storage does not list it
        if (parent.getAbsolutePath().equals("/storage") && (!items.contains(new File("/storage/emulated")))&&new File("/storage/emulated/0").exists()) {
            items.add(new File("/storage/emulated"));
        }

        int i = 0;
        // One extra slot holds "..", which is left out only at the filesystem root, where
        // getParentFile() is null.
        String[] names = parent.getParentFile() == null ?
                new String[items.size() + finalFiles.size()] :
                new String[items.size() + finalFiles.size() + 1];
        if (parent.getParentFile() != null)
            names[i++] = "..";
        // Directories and files are sorted separately by path, so all directories come before all
        // files.
        Collections.sort(items);
        Collections.sort(finalFiles);
        for (File item : items) {
            names[i++] = item.getName();
        }

        for (File file : finalFiles) {
            names[i++] = file.getName();
        }

        dialog.setTitle(currentDir.getPath());
        listView.setAdapter(new ArrayAdapter(act, android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setSingleLine(true);
                return view;
            }
        });
    }

    /**
     * Extensions are stored lower-cased and matched as name suffixes; the first call switches from
     * listing everything to filtering.
     */
    public void addExtension(String extension) {
        if (extensionFilters == null)
            extensionFilters = new HashSet<String>();
        extensionFilters.add(extension.toLowerCase());
    }

    /**
     * Only dismisses a dialog that is on screen.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Returns this for chaining; with a null listener, cancelling just closes the dialog.
     */
    public FilePickerDialog setCancelListener(OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    public FilePickerDialog setFileListener(OnFileSelectedListener listener) {
        fileListener = listener;
        return this;
    }

    /**
     * Rebuilds the list from currentDir on each call, so it shows the directory as it is now.
     */
    public void show() {
        browse(currentDir);
        dialog.show();
    }

}
