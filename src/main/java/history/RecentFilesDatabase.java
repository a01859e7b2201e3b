package history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.Collection;

/**
 * The recently played files, newest first, kept in SQLite so they outlive the process.
 */
public class RecentFilesDatabase extends SQLiteOpenHelper {

    public static final int MAX_ENTRIES = 500;
    /**
     * One helper per process, built from the application context so it never holds on to the
     * Activity that asked first.
     */
    private static RecentFilesDatabase instance;

    private RecentFilesDatabase(Context context) {
        super(context, "recent_files.db", null, 1);
    }

    public static synchronized RecentFilesDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new RecentFilesDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // path is the primary key, so each file has at most one row and a replay replaces it
        // rather than adding a second one.
        db.execSQL("CREATE TABLE recent_files (path TEXT PRIMARY KEY, played INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores the file as played at the given time; a file played before moves to that time.
     */
    public void add(File file, long time) {
        ContentValues values = new ContentValues();
        values.put("path", file.getAbsolutePath());
        values.put("played", time);
        // CONFLICT_REPLACE turns a repeat play into an update of played, which moves the file to
        // the front without growing the table.
        getWritableDatabase().insertWithOnConflict("recent_files", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Keeps only the newest entries. Returns false when the database cannot be written.
     */
    public boolean prune() {
        try {
            // add never trims the table, so it grows until this runs. The MAX_ENTRIES rows with
            // the highest played survive; the order among rows with equal times is not fixed.
            getWritableDatabase().execSQL("DELETE FROM recent_files WHERE path NOT IN "
                    + "(SELECT path FROM recent_files ORDER BY played DESC LIMIT ?)", new Object[] {MAX_ENTRIES});
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Adds the stored files to the collection, newest first.
     */
    public void loadInto(Collection<File> files) {
        Cursor cursor = getReadableDatabase().query("recent_files", new String[] {"path"},
                null, null, null, null, "played DESC");
        try {
            while (cursor.moveToNext()) {
                files.add(new File(cursor.getString(0)));
            }
        } finally {
            // Closed even when files.add throws.
            cursor.close();
        }
    }
}
