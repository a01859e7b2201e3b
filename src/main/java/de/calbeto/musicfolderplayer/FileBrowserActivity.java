/*
 * Lets the user browse folders and pick one. onCreate chooses a start folder, listEntries fills
 * the list, and tapping a folder or '..' relists the view and makes that folder current. Where a
 * folder cannot be listed, candidate storage roots are shown instead. The choose button returns
 * the current folder as AUDIO_FOLDER, adding FOLDER_INDEX when the caller passed an index; cancel
 * returns RESULT_CANCELED.
 */
package de.calbeto.musicfolderplayer;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileBrowserActivity extends ListActivity {
	
	private File currentDir;
	private TextView pathView;
	private List<File> entries;
	private AppState settings = null;
	/**
	 * Minus one means the caller passed no index, and then FOLDER_INDEX is left out of the result.
	 */
	private Integer folderIndex = null;

	/**
	 * Builds the list shown in this order: '..' first unless the folder is '/' or has no parent,
	 * then subfolders, then files without the player's properties file. Each group keeps
	 * SortHelper order; if sorting throws, the listFiles order stays. A null folder gives an empty
	 * list.
	 */
	private List<File> listEntries(File currentDir) {
		File files[];
		List<File> list;
		
		if(currentDir == null)
			return new ArrayList<File>();
		
		files = currentDir.listFiles();
		if(files == null)
			files = findCandidateRoots(currentDir.getAbsolutePath());
		if(files == null)
			return new ArrayList<File>();
		try {
			SortHelper.sortFiles(files, this.settings);
		}
		catch(Exception e) {}
		list = new ArrayList<File>();
		if(currentDir.getParent() != null && !currentDir.equals(new File("/")))
			list.add(new File(".."));
		for(File file : files) {
			if(file.isDirectory())
				list.add(file);
		}

		for(File file : files) {
			if(!file.isDirectory() && !file.getName().equals(".music_folder_player.properties" ) )
				list.add(file);
		}

		return list;
	}
	
	/**
	 * Climbs at most ten levels to reach the folder directly under '/'; for example,
	 * /storage/emulated/0 gives /storage. Returns null for '/' itself or for deeper paths.
	 */
	private File findTopDirectory(File dir) {
		File currentFile = dir;
		int i = 0;
		
		for(i=0; i<10; i++) {
			if(currentFile.getParentFile() == null)
				return null;
			if(currentFile.getParent().equals("/"))
				return currentFile;
			else
				currentFile = currentFile.getParentFile();
		}
		return null;
	}
	
	
	/**
	 * Used when a folder cannot be listed. Offers existing numbered subfolders 0 to 19, such as
	 * /storage/emulated/0, and at '/' also the top folders of known storage paths. The set drops
	 * duplicates, and listEntries sorts the result.
	 */
	private File[] findCandidateRoots(String currentDir) {
		List<String> elements = new ArrayList<String>(Arrays.asList(AppState.knownExternalStoragePaths));
		elements.add("/storage/emulated/");
		File candidate;
		File topDir;
		Set<File> entries = new HashSet<File>();
		
		for(int i=0; i<20; i++) {
			candidate = new File(currentDir, i+"");
			
			if(candidate.exists()) {
				entries.add(candidate);
			}
		}
		
		if(currentDir.equals("/")) {
			for(String element : elements) {
				candidate = new File(element);
				if(candidate.exists()) {
					topDir = findTopDirectory(candidate);
					if(topDir != null)
						entries.add(topDir);
				}
			}
		}
		
		return entries.toArray(new File[0]);
		
		
	}
	
    @Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleWrapper.wrapContext(base));
	}
    
    @Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);    
		this.settings = AppState.getInstance(getApplicationContext(), null);
		setContentView(R.layout.filebrowser);		
		pathView = findViewById(R.id.chosenFileEdit);
		Intent intent = getIntent();
		
		// The start folder is the intent's path, else the last chosen folder, else external
		// storage. Anything that is not a readable directory falls back to '/'.
		if(intent != null && intent.getStringExtra("path") != null) {
		    currentDir = new File(intent.getStringExtra("path"));
		}
		else if(this.settings != null && this.settings.lastSelectedFolder != null) {
			this.currentDir = this.settings.lastSelectedFolder;
		}
		else
		    currentDir = Environment.getExternalStorageDirectory(); 
		if(currentDir != null && currentDir.exists() && currentDir.isDirectory() && currentDir.canRead()) {
			
		}
		else {
			currentDir = new File("/");
		}
		folderIndex = -1;
		if(intent != null) {
			folderIndex = intent.getIntExtra("index", -1);
		}
		pathView.setText(currentDir.getAbsolutePath());
		entries = listEntries(currentDir);
			
		setListAdapter(new FileListAdapter(this, entries));

		ListView listView = getListView();	

		listView.setTextFilterEnabled(true);
		
		Button button = findViewById(R.id.choose_btn);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.putExtra("AUDIO_FOLDER", currentDir.getAbsolutePath());
				if(folderIndex != null && folderIndex != -1) {
					intent.putExtra("FOLDER_INDEX", folderIndex);
				}
				setResult(RESULT_OK, intent);
				// Stores the parent, so the next browse opens one level above the chosen folder.
				settings.lastSelectedFolder = currentDir.getParentFile();
				finish();		
			}
		});
		button = findViewById(R.id.cancel_btn);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
                setResult(RESULT_CANCELED);
				finish();					
			}
		});
	}
    
    
    private class CrashTrigger {
    	
        void trigger() {
            throw null;
        }
    }
    
	@Override
	protected void onListItemClick(ListView aL, View aV, int position, long id) {
		super.onListItemClick(aL, aV, position, id);
		
        File file = entries.get(position);
        
        // Taps on plain files are ignored.
        if(entries == null || file == null || file.isFile())
        	return;
        
        // The '..' row stands for the parent of the folder currently shown.
        if(position == 0) {
        	if(file.getName().equals("..")) {
        		if(currentDir.getParentFile() != null) {
					file = currentDir.getParentFile();
					if(file == null)
						file = new File("/");
					
				}
        	}
        }
        
		entries = listEntries(file);
		// A folder with nothing to show still offers '..' when it is below the root, so the user
		// can go back.
		if(entries == null || entries.size()==0) {
			entries = new ArrayList<File>();
			if(!file.getAbsolutePath().equals("/"))
				entries.add(new File(".."));
		}
		
		setListAdapter(new FileListAdapter(this, entries));
        currentDir = file;
        pathView.setText(file.getAbsolutePath());
        
        // Entering a folder with this name throws a NullPointerException from CrashTrigger and
        // ends the app.
        if(currentDir.getName().equals("CrashTest_MusicFolderPlayer")) {
        	new CrashTrigger().trigger();
        }
        
	}

}
