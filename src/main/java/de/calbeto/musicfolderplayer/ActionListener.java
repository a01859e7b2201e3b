package de.calbeto.musicfolderplayer;

import android.view.View;

/**
 * Told of a tap on a row of FolderAdapter2, with the row's position.
 */
public interface ActionListener {
    void onItemClick(View view, int position);
}
