package de.calbeto.musicfolderplayer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Sorts in place. A null config falls back to the shared AppState.
 */
public class SortHelper {

    public static void sortList(List<?> entries, AppState config) {
        if (config == null) {
            config = AppState.getInstanceOrNull();
        }

        // With a StorageHelper the comparator can also consider how entries are treated by that
        // helper.
        StorageHelper storageAccess = FolderScanner.safHelper;
        if (storageAccess != null) {
            Collections.sort(entries, new FileComparator(
                    config, storageAccess));
        } else {
            Collections.sort(entries, new FileComparator(
                    config));
        }
    }

    public static void sortFiles(File[] entries, AppState config) {

        if (config == null) {
            config = AppState.getInstanceOrNull();
        }

        StorageHelper storageAccess = FolderScanner.safHelper;
        if (storageAccess != null) {
            Arrays.sort(entries, new FileComparator(
                    config, storageAccess));
        } else {
            Arrays.sort(entries, new FileComparator(
                    config));
        }
    }
}
