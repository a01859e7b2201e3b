package de.calbeto.musicfolderplayer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Sorts in place. A null config falls back to the shared BrowserModel.
 */
public class SortHelper {

    public static void sortList(List<?> entries, BrowserModel config) {
        if (config == null) {
            config = BrowserModel.getInstance();
        }

        // With an AdManager the comparator can also consider how entries are treated by that
        // helper.
        AdManager storageAccess = config.getAdManager();
        if (storageAccess != null) {
            Collections.sort(entries, new FileComparator(
                    config, storageAccess));
        } else {
            Collections.sort(entries, new FileComparator(
                    config));
        }
    }

    public static void sortFiles(File[] entries, BrowserModel config) {

        if (config == null) {
            config = BrowserModel.getInstance();
        }

        AdManager storageAccess = config.getAdManager();
        if (storageAccess != null) {
            Arrays.sort(entries, new FileComparator(
                    config, storageAccess));
        } else {
            Arrays.sort(entries, new FileComparator(
                    config));
        }
    }
}
