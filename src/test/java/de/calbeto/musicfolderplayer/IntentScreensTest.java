/*
 * Drives three screens the way their callers start them, under Robolectric. The folder browser is
 * started with a path and an index extra, walked by simulated row clicks, and must hand back the
 * chosen folder with the same index. The settings transfer screen must finish at once with a
 * result whose clip items are readable content URIs. The interstitial fallback is started from the
 * intent AppState fires, then tapped. Row names are read by building each adapter view, so
 * assertions see what the list displays.
 */
package de.calbeto.musicfolderplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screens other parts or other apps start by intent, each started the way its caller does. */
@RunWith(RobolectricTestRunner.class)
public class IntentScreensTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() throws Exception {
        // Drops the AppState singleton and the recorded messages, so no later test sees state
        // built here.
        LibraryTestSupport.reset();
    }

    /**
     * Builds every row view from the adapter and reads its name text, giving the names in display
     * order, e.g. "..", "live", "b.mp3" for the rock folder below.
     */
    private static List<String> rows(FileBrowserActivity activity) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            names.add(((ScrollTextView) row.findViewById(R.id.file_list_item_name)).getText().toString());
        }
        return names;
    }

    private static void click(FileBrowserActivity activity, String name) {
        int position = rows(activity).indexOf(name);
        // Clicks by position with no row view; a name that is not shown gives position -1, so
        // callers must pass a listed name.
        activity.getListView().performItemClick(null, position, position);
    }

    @Test
    public void fileBrowserWalksFoldersAndReturnsTheChosenOneWithItsIndex() throws Exception {
        File root = tmp.newFolder("music");
        LibraryTestSupport.file(root, "rock/live/a.mp3");
        LibraryTestSupport.file(root, "rock/b.mp3");
        // The index, 2, must come back unchanged as FOLDER_INDEX in the result.
        Intent start = new Intent().putExtra("path", new File(root, "rock").getPath()).putExtra("index", 2);
        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class, start).setup().get();
        TextView path = activity.findViewById(R.id.chosenFileEdit);

        // The parent entry comes first, then the subfolder, then the file.
        assertEquals(Arrays.asList("..", "live", "b.mp3"), rows(activity));
        click(activity, "live");
        assertEquals(Arrays.asList("..", "a.mp3"), rows(activity));
        // Two steps up from rock/live land in the music root, which the path field then shows.
        click(activity, "..");
        click(activity, "..");
        assertEquals(root.getPath(), path.getText().toString());

        activity.findViewById(R.id.choose_btn).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(root.getPath(), result.getStringExtra("AUDIO_FOLDER"));
        assertEquals(2, result.getIntExtra("FOLDER_INDEX", -1));
        assertTrue(activity.isFinishing());

        // A second browser on the same intent checks cancel: a cancelled result with no data
        // intent.
        FileBrowserActivity cancelled = Robolectric.buildActivity(FileBrowserActivity.class, start).setup().get();
        cancelled.findViewById(R.id.cancel_btn).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertNull(shadowOf(cancelled).getResultIntent());
    }

    @Test
    public void settingsTransferHandsBackReadableContentUris() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The three files go into the app's external files dir, the folder whose files the
        // transfer screen hands out as URIs.
        File dir = caller.getExternalFilesDir(null);
        LibraryTestSupport.file(dir, "playlists.properties");
        LibraryTestSupport.file(dir, "mfp_favorites.m3u");
        LibraryTestSupport.file(dir, "playlists/road.m3u");
        Intent start = new Intent().setClassName(caller, SettingsTransferActivity.class.getName());

        // Only create is run, since the result is already set by the end of creation.
        SettingsTransferActivity activity = Robolectric.buildActivity(SettingsTransferActivity.class, start).create().get();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ClipData clip = result.getClipData();
        List<String> kinds = new ArrayList<>();
        // Counting starts at 1, so item 0 is not checked; each later item carries an intent whose
        // action names its kind, plus a URI under the app's provider.
        for (int i = 1; i < clip.getItemCount(); i++) {
            ClipData.Item item = clip.getItemAt(i);
            kinds.add(item.getIntent().getAction());
            assertEquals("de.calbeto.musicfolderplayer.provider", item.getUri().getAuthority());
            // Querying through the caller's resolver shows the URI opens; the size column must be
            // positive because each file holds three bytes.
            try (Cursor cursor = caller.getContentResolver().query(item.getUri(), null, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                assertTrue(cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)) > 0);
            }
        }
        // Kinds arrive in this order: settings, the playlist order file, favorites, then the one
        // playlist.
        assertEquals(Arrays.asList("SETTINGS", "PLAYLISTS_ORDER", "FAVORITES", "PLAYLIST"), kinds);
    }

    private static void tap(View view, float x, float y) {
        // Down and up share one timestamp and one point, a tap with no movement at (x, y).
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void interstitialFallbackOpensTheStoreAndClosesFromTheCorner() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // AppState starts the fallback screen itself; the intent it sent is captured so the screen
        // is started as the app would start it.
        AppState.showInterstitialFallback(caller);
        Intent start = shadowOf(caller).getNextStartedActivity();
        assertEquals("tt", start.getStringExtra("type"));

        // visible() attaches the window, so the image gets a real width and height for the taps.
        InterstitialFallbackActivity activity = Robolectric.buildActivity(InterstitialFallbackActivity.class, start).setup().visible().get();
        View image = activity.findViewById(R.id.galleryImg);
        int w = image.getWidth(), h = image.getHeight();
        assertTrue(w > 0 && h > 0);
        // A tap in the middle opens the store page and must leave the screen open.
        tap(image, w / 2f, h / 2f);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("play.google.com", store.getData().getHost());
        assertFalse(activity.isFinishing());
        // A tap at 90% across and 10% down, the top-right corner, closes the screen.
        tap(image, w * 0.9f, h * 0.1f);
        assertTrue(activity.isFinishing());

        // Any other type makes the screen finish during create.
        Intent other = new Intent(caller, InterstitialFallbackActivity.class).putExtra("type", "other");
        assertTrue(Robolectric.buildActivity(InterstitialFallbackActivity.class, other).create().get().isFinishing());
    }
}
