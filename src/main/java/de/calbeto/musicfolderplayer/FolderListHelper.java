package de.calbeto.musicfolderplayer;

import android.content.Context;

/**
 * Ties a folder list to the context and the AppState it is shown with.
 */
public class FolderListHelper {
    private final Context context;
    private final AppState state;

    private FolderListHelper(Context context, AppState state) {
        this.context = context;
        this.state = state;
    }

    public static FolderListHelper create(Context context, AppState state) {
        return new FolderListHelper(context, state);
    }
}
