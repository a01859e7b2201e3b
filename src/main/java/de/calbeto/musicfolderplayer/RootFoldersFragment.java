/*
 * Shows the saved root folder paths as a draggable list and reports edits to a
 * RootFoldersListener. onCreateView takes the list from RootFoldersActivity.getFolderPaths and
 * builds one FileItem per path. It also wires drag moves, item clicks and the Add, Save and Cancel
 * buttons. Edits are made directly on that list object: a drag swaps two entries, and a click
 * removes one and rebuilds the adapter data. Save hands the list to the listener. Each listener
 * call is skipped while no listener is set.
 */
package de.calbeto.musicfolderplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eu.davidea.flexibleadapter.items.IFlexible;

public class RootFoldersFragment extends Fragment {
    /**
     * Filled in onCreateView; handlers later index it by adapter position, so it must stay in the
     * order shown.
     */
    private List<String> folderPaths;

    private FolderItemAdapter adapter;
    private RootFoldersListener listener;
    
    public static RootFoldersFragment newInstance() {
        RootFoldersFragment fragment = new RootFoldersFragment();
        return fragment;
    }

    public void setListener(RootFoldersListener listener) {
    	this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Only defers to the base class; no setup happens here.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rootfolders_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.rootfoldersrecyclerview);


        // get saved rootfoldes
        folderPaths = RootFoldersActivity.getFolderPaths();
        List<IFlexible> items = buildItems(folderPaths);

        adapter = new FolderItemAdapter(items);

        recyclerView.setLayoutManager(new eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(adapter);

        // Handle dragging only moves items that are themselves marked draggable, which buildItems
        // does.
        adapter.setHandleDragEnabled(true);

        adapter.addListener(new FlexibleAdapter.OnItemMoveListener() {
            @Override
            public boolean shouldMoveItem(int fromPosition, int toPosition) {
                // Any move is allowed; there are no fixed positions.
                return true;
            }

            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                // Mirrors the adapter move in folderPaths so the list later saved matches what is
                // shown.
                Collections.swap(folderPaths, fromPosition, toPosition);

                if (listener != null) {
                    listener.onChanged();
                }
            }

            @Override
            public void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            }
        });


        Button buttonAdd = view.findViewById(R.id.buttonAdd);
        buttonAdd.setOnClickListener((View addView) -> {
            onAddClick(addView);
        });

        // Save all changes of item order
        Button buttonSave = view.findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener((View saveView) -> {
            onSaveClick(saveView);
        });

        // Cancel
        Button buttonCancel = view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener((View cancelView) -> {
            onCancelClick(cancelView);
        });

        return view;
    }

    private List<IFlexible> buildItems(List<String> folderPaths) {
        List<IFlexible> items = new ArrayList<>();
        
        for (String folderPath : folderPaths) {
            File folderFile = new File(folderPath);

            final FileItem fileItem = new FileItem(folderFile, FileItem.ItemType.ROOT_FOLDER, null);
            // The drag handle only moves items that are draggable.
            fileItem.setDraggable(true);
            // The click position is used as an index into folderPaths, so clicking an item removes
            // that folder.
            fileItem.setClickListener((int pos) -> {
                removeFolderAt(pos);
            });
            items.add(fileItem);
        }
        return items;
    }

    /**
     * Removes a folder from the selected folders.
     *
     * @param position position of the folder in the list of selected folders.
     */
    private void removeFolderAt(int position) {
        if (listener != null) {
        	// Must run before the removal: afterwards get(position) would return the next path or
        	// throw.
        	listener.onRemoved(folderPaths.get(position));
        }
        folderPaths.remove(position);
        // Rebuilds every item from the shortened list so the display and folderPaths agree again.
        List<IFlexible> items = buildItems(folderPaths);
        adapter.updateDataSet(items);
    }

    private void onAddClick(View addView) {
    	if( listener != null ){
    		listener.onAdd();
    	}
    }

    private void onSaveClick(View saveView) {
    	if( listener != null ){
    		// Passes the current list, reflecting every drag and removal since the view was
    		// created.
    		listener.onSave(folderPaths);
    	}
    }

    private void onCancelClick(View cancelView) {
    	if( listener != null ){
    		listener.onCancel();
    	}
    }
    
    /** Listener for listening for changes. */
    public interface RootFoldersListener {
        /**
         * Called after each drag move.
         */
        void onChanged();

        /**
         * Receives the path before it leaves the list.
         */
        void onRemoved(String path);

        /**
         * The fragment adds nothing itself; the listener must supply new folders.
         */
        void onAdd();
        
        void onSave(List<String> folderPaths);
        
        void onCancel();
        
    }
}
