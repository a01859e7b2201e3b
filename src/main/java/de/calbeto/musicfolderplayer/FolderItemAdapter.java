package de.calbeto.musicfolderplayer;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.List;

/**
 * The list of folder rows (FileItem) shown by the root-folder editor and the folder browser.
 */
public class FolderItemAdapter extends FlexibleAdapter<IFlexible> {

    public FolderItemAdapter(List<IFlexible> items) {
        super(items);
    }
}
