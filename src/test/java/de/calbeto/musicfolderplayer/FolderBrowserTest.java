/*
 * Drives the FolderBrowser activity under Robolectric against a real PlayerService and a temporary
 * music tree, reading the visible rows of the browser list to check navigation, playback, ads,
 * settings, covers and effects. start writes the preferences, creates the service and registers
 * its binder so the activity's bindService gets it, then sets up the activity; stop destroys it
 * and stops playback. The row helpers idle the main looper before reading because the list is
 * filled by posted work. play registers a length for each track with ShadowMediaPlayer before
 * tapping, as the shadow player accepts only sources it knows.
 */
package de.calbeto.musicfolderplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FolderBrowserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * jazz and track are the files the tests play or compare; Rock/b.mp3 is found by name through
     * rows.
     */
    private File root, track, jazz;
    private PlayerService service;
    private ActivityController<FolderBrowser> controller;

    @Before
    public void start() throws Exception {
        LibraryTestSupport.reset();
        root = tmp.newFolder("music");
        jazz = LibraryTestSupport.file(root, "Jazz/c.mp3");
        track = LibraryTestSupport.file(root, "Rock/a.mp3");
        LibraryTestSupport.file(root, "Rock/b.mp3");
        // The second root folder does not exist, and the stored balance of -30 is what the effects
        // test reads back.
        LibraryTestSupport.preferences(root, new File(root, "missing")).putInt("balance", -30).commit();
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(PlayerService.class).create().get();
        // Makes a bindService to PlayerService return this service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
        controller = Robolectric.buildActivity(FolderBrowser.class).setup();
    }

    @After
    public void stop() {
        controller.destroy();
        service.stopPlayback();
    }

    private List<String> rows() {
        return texts(R.id.title_item_folder_text);
    }

    private List<String> texts(int id) {
        // Running 100 ms of main looper time lets posted and delayed list updates finish; only
        // laid-out children are read, so only visible rows count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = controller.get().findViewById(R.id.browser_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return rows;
    }

    /** Waits for the folder details that AppState's worker thread posts. */
    private List<String> subtitles(String expected) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds; on a timeout it returns what is
        // shown, and the caller's assertion fails.
        for (int i = 0; i < 100 && !texts(R.id.subtitle_item_folder_text).contains(expected); i++)
            Thread.sleep(50);
        return texts(R.id.subtitle_item_folder_text);
    }

    /**
     * The activity is destroyed before the reset, the preferences are committed after it, and the
     * new activity is built last so it starts with them.
     */
    private void restart(SharedPreferences.Editor preferences) throws Exception {
        controller.destroy();
        LibraryTestSupport.reset();
        preferences.commit();
        controller = Robolectric.buildActivity(FolderBrowser.class).setup();
    }

    private void tap(String row) {
        RecyclerView list = controller.get().findViewById(R.id.browser_list);
        // The row is found by its position among the visible children, so it must be on screen.
        list.getChildAt(rows().indexOf(row)).performClick();
    }

    private int background(String row) {
        RecyclerView list = controller.get().findViewById(R.id.browser_list);
        // The cast needs row backgrounds to be plain colours.
        return ((ColorDrawable) list.getChildAt(rows().indexOf(row)).getBackground()).getColor();
    }

    /** Gives the tracks a length of ms, then taps music, Rock and a.mp3. */
    private AppState play(int ms, File... tracks) {
        for (File file : tracks) {
            // MediaInfo takes the duration in ms and a preparation delay of 0.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
        }
        tap("music");
        tap("Rock");
        tap("a.mp3");
        return AppState.getInstanceOrNull();
    }

    /**
     * With a null owner it reads a static field, as the effects test does for the PlayerService
     * wrappers.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Shows one bitmap as the cover of every track it is asked for. */
    static class CoverLoader extends ImageLoader {
        /**
         * The test compares by identity, so the same bitmap is handed out every time.
         */
        final Bitmap cover = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);

        @Override
        public void displayImage(String uri, ImageView view, DisplayImageOptions options, ImageLoadingListener listener) {
            view.setImageBitmap(cover);
            // The listener is called at once, so the adapter sees the load finished before
            // displayImage returns.
            listener.onLoadingComplete(uri, view, cover);
        }

        @Override
        public void cancelDisplayTask(ImageView view) {
        }
    }

    /** Keeps the playback params the player is handed, which Robolectric's MediaPlayer drops. */
    @Implements(MediaPlayer.class)
    public static class ParamsShadow extends ShadowMediaPlayer {
        /**
         * Static, so the test can reach the latest player that got params without looking it up.
         */
        static ParamsShadow last;
        PlaybackParams params;

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
            last = this;
        }
    }

    @Test
    public void aTapOnAFolderShowsItsTracksAndBackReturns() {
        // a missing root folder is left out
        assertEquals(Arrays.asList("Favorites", "Playlists", "music"), rows());
        tap("music");
        tap("Rock");
        assertEquals(Arrays.asList("..", "a.mp3", "b.mp3"), rows());
        // Back goes from Rock to music, then to the root list, then finishes the activity.
        controller.get().onBackPressed();
        assertEquals(Arrays.asList("..", "Jazz", "Rock"), rows());
        controller.get().onBackPressed();
        assertTrue(rows().contains("music"));
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aTapOnATrackPlaysItAndTheElapsedTextFollowsThePlayer() throws Exception {
        // 200000 ms is 200 s, shown as 3:20.
        play(200000, track);
        assertTrue(service.isPlaying());
        // Five seconds of looper time pass at once, then the loop waits up to five real seconds
        // for the elapsed text to read 0:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TextView elapsed = controller.get().findViewById(R.id.browser_elapsed);
        TextView duration = controller.get().findViewById(R.id.browser_duration);
        for (int i = 0; i < 100 && !elapsed.getText().toString().equals("0:05"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("0:05", elapsed.getText().toString());
        assertEquals("3:20", duration.getText().toString());
    }

    @Test
    public void theHouseBannerAndTheFallbackInterstitialFollowAppStatesRules() {
        FolderBrowser browser = controller.get();
        // Mode 1 with a probability of 100 makes showAds put the house banner into the container;
        // finally restores 0 and 50 for other tests.
        AppState.fallbackAdMode = 1;
        AppState.tunnelcraftFallbackBannerProbability = 100;
        try {
            browser.showAds();
            assertEquals(1, ((FrameLayout) browser.findViewById(R.id.banner_container)).getChildCount());
        } finally {
            AppState.fallbackAdMode = 0;
            AppState.tunnelcraftFallbackBannerProbability = 50;
        }

        // not before minTimeForFirstInterstitial after the start, then once per interval
        browser.maybeShowInterstitialAd();
        assertNull(shadowOf(browser).getNextStartedActivity());
        // Moving creationTime back by minTimeForFirstInterstitial and clearing
        // lastInterstitialTime lets the next call show the fallback screen.
        AppState.getInstanceOrNull().creationTime -= AppState.minTimeForFirstInterstitial;
        AppState.lastInterstitialTime = 0;
        browser.maybeShowInterstitialAd();
        assertEquals(InterstitialFallbackActivity.class.getName(),
                shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        // Called right after a shown interstitial, the interval has not passed, so nothing starts.
        browser.maybeShowInterstitialAd();
        assertNull(shadowOf(browser).getNextStartedActivity());
        // lastInterstitialTime is static, so it is cleared for the tests that follow.
        AppState.lastInterstitialTime = 0;
    }

    @Test
    public void folderRowsGetTheirCountsWhenShown() throws Exception {
        // On the root list, music has no tracks of its own and two folders, Jazz and Rock.
        assertTrue(subtitles("Audio files: 0, Folders: 2").contains("Audio files: 0, Folders: 2"));
        tap("music");
        // Inside music the up row comes first, then Jazz with one track and Rock with two.
        assertEquals(Arrays.asList("Back to the root folders", "Audio files: 1, Folders: 0", "Audio files: 2, Folders: 0"),
                subtitles("Audio files: 2, Folders: 0"));
    }

    @Test
    public void theUpRowOfFavoritesAndPlaylistsLeadsBackToTheRootFolders() {
        for (String view : Arrays.asList("Favorites", "Playlists")) {
            tap(view);
            assertEquals("Back to the root folders", texts(R.id.subtitle_item_folder_text).get(0));
            controller.get().onBackPressed();
        }
    }

    @Test
    public void changedSettingsTakeEffectWhenTheSettingsScreenReturnsOrAsksForIt() {
        FolderBrowser browser = controller.get();
        AppState state = AppState.getInstanceOrNull();
        // The values are written straight to preferences; they take effect only when the settings
        // screen returns RESULT_OK.
        PreferenceManager.getDefaultSharedPreferences(browser).edit().putInt("fontSize", 24).putInt("balance", -35).commit();
        assertTrue(shadowOf(browser).clickMenuItem(R.id.menu_settings));
        Intent settings = shadowOf(browser).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
        shadowOf(browser).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(-35, state.balance);
        RecyclerView list = browser.findViewById(R.id.browser_list);
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = list.getChildAt(0).findViewById(R.id.title_item_folder_text);
        // The title size in pixels divided by scaledDensity gives back the 24 sp that was set.
        assertEquals(24, title.getTextSize() / browser.getResources().getDisplayMetrics().scaledDensity, 0.01);

        PreferenceManager.getDefaultSharedPreferences(browser).edit().putString("colorScheme", "dark").commit();
        // RELOAD_PREFERENCES applies the dark scheme without the settings screen; the activity is
        // then replaced, recreating or finishing, and the assertion accepts any of these.
        state.sendMessage(HandlerMessage.RELOAD_PREFERENCES);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(state.isDarkTheme(browser.getResources()));
        assertTrue(controller.get() != browser || browser.isChangingConfigurations() || browser.isFinishing());
    }

    @Test
    public void closeApplicationStopsPlaybackAndEndsTheProcess() {
        play(200000, track);
        // CLOSE_APPLICATION stops the player, finishes the activity and kills the app's own
        // process.
        AppState.getInstanceOrNull().sendMessage(HandlerMessage.CLOSE_APPLICATION);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isPlaying());
        assertTrue(controller.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void theAntiCutOffAlarmHoldsAWakeLockWhilePlaying() {
        play(200000, track);
        // The alarm's wake lock is held while a track plays and released by stopPlayback.
        new AlarmReceiver().onReceive(controller.get(), new Intent("INTENT_SET_ANTI_CUT_OFF_WAKERLOCK"));
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        service.stopPlayback();
        assertFalse(lock.isHeld());
    }

    @Test
    public void theFlatViewStartsOnNamedRowsAndFollowsTheRootShown() throws Exception {
        restart(LibraryTestSupport.preferences(root).putString("viewMode2", "flat"));
        assertEquals(Arrays.asList("Favorites", "Playlists", "music"), rows());
        // The flat view subtitles show the favourites count, the playlist count and the root
        // folder's path.
        assertEquals(Arrays.asList("Audio files: 0, Folders: 0", "Playlists: 0", root.getAbsolutePath()),
                texts(R.id.subtitle_item_folder_text));
        tap("music");
        assertEquals(root, AppState.getInstanceOrNull().currentRootFolder);
        assertEquals(Arrays.asList("..", "Jazz", "Rock"), rows());
        controller.get().onBackPressed();
        tap("Playlists");
        // No playlists exist, so only the up row is listed.
        assertEquals(Arrays.asList(".."), rows());
    }

    @Test
    public void theTappedTrackAndTheFoldersAboveItAreHighlightedAndSavedAsLastPlayed() {
        play(200000, track);
        // b.mp3 was not tapped, so its colour serves as the normal background.
        int normal = background("b.mp3");
        assertNotEquals(normal, background("a.mp3"));
        controller.get().onBackPressed();
        assertNotEquals(normal, background("Rock"));
        assertEquals(normal, background("Jazz"));
        controller.get().onBackPressed();
        assertNotEquals(normal, background("music"));
        // Twelve seconds of looper time put the position at 12 s; the saved value is in ms, so
        // dividing by 1000 gives 12.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        service.saveLastPlayed();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences last = app.getSharedPreferences("last_played_song_info", 0);
        assertEquals(track.getAbsolutePath(), last.getString("last_played_track_file", null));
        assertEquals(12, last.getInt("last_played_track_position", 0) / 1000);
        // kept per root folder, so only once the track's root folder is known
        assertEquals(track.getParent(), app.getSharedPreferences("last_played_folder_by_root_folder", 0)
                .getString(root.getAbsolutePath(), null));
    }

    @Test
    public void withShuffleSetCompletionPlaysAppStatesShuffleTracks() throws Exception {
        // Each of the three tracks lasts 1000 ms, so every second of looper time below ends one
        // track.
        AppState state = play(1000, track, jazz, new File(track.getParentFile(), "b.mp3"));
        state.setShuffleMode(2);
        // The helper handler is added so await sees SHUFFLE_SCAN_FINISHED.
        state.addHandler(LibraryTestSupport.handler);
        state.startShuffleScan();
        assertTrue(LibraryTestSupport.await(HandlerMessage.SHUFFLE_SCAN_FINISHED));
        Set<File> played = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            played.add(state.currentTrack.folder);
        }
        // in folder order a.mp3 would be followed by b.mp3 and then nothing
        assertTrue(played.contains(jazz));
    }

    @Test
    @Config(shadows = ParamsShadow.class)
    public void theEffectsReachThePlayerWhenATrackStartsAndWhenTheyChange() throws Exception {
        AppState state = AppState.getInstanceOrNull();
        // Both effects are set before the track starts so they reach the player when it begins.
        state.eqEnabled = true;
        state.virtualizerValue = 500;
        play(200000, track);
        // the stored balance -30 lowers the right channel
        assertEquals(1, ParamsShadow.last.getLeftVolume(), 0.001);
        // The left channel stays at full volume and the right is scaled to 0.7.
        assertEquals(0.7f, ParamsShadow.last.getRightVolume(), 0.001);
        // PlayerService.equalizer is a static wrapper; the Equalizer itself is read from the
        // wrapper's field.
        Equalizer equalizer = (Equalizer) field(field(null, PlayerService.class, "equalizer"), EqualizerWrapper.class, "equalizer");
        assertTrue(equalizer.getEnabled());
        Virtualizer virtualizer = (Virtualizer) field(field(null, PlayerService.class, "virtualizer"), VirtualizerWrapper.class, "virtualizer");
        assertEquals(500, virtualizer.getRoundedStrength());

        // pitch correction is on by default
        state.setPlaybackSpeed(1.5f);
        assertEquals(1.5f, ParamsShadow.last.params.getSpeed(), 0.001);
        assertEquals(1, ParamsShadow.last.params.getPitch(), 0.001);
        state.setPitchCorrectionEnabled(false);
        // With correction off, pitch follows the speed of 1.5.
        assertEquals(1.5f, ParamsShadow.last.params.getPitch(), 0.001);
        state.set432HzEnabled(true);
        // 432 Hz mode multiplies pitch by 432 / 440, so 1.5 becomes about 1.473.
        assertEquals(1.5f * 432 / 440, ParamsShadow.last.params.getPitch(), 0.001);
        state.setPreampFactor(0.5f);
        // The preamp factor multiplies the channel volume: 0.7 * 0.5 = 0.35.
        assertEquals(0.35f, ParamsShadow.last.getRightVolume(), 0.001);
        // A preset band level of 300 hundredths of a dB reaches the equalizer at once.
        state.setPresetBandLevel(0, (short) 300);
        assertEquals(300, equalizer.getBandLevel((short) 0));
    }

    @Test
    public void aFileThePlayerCannotOpenIsNotPlayed() {
        // no media info: Robolectric's player throws IllegalArgumentException, as a real one may
        play(0);
        assertFalse(service.isPlaying());
    }

    @Test
    public void aRowShowsItsOwnCoverAfterShowingAnotherRow() {
        tap("music");
        tap("Rock");
        AppState state = AppState.getInstanceOrNull();
        // Covers for tracks are turned on, and a separate adapter using CoverLoader binds rows of
        // the same folder the list shows.
        state.showCoverForTracks = "square";
        CoverLoader loader = new CoverLoader();
        RecyclerView list = controller.get().findViewById(R.id.browser_list);
        FolderAdapter2 adapter = new FolderAdapter2(controller.get(), state, loader, R.layout.row_item_folder, null);
        FolderAdapter2.FolderViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, rows().indexOf("a.mp3"));
        // b.mp3 has no cover, so its row shows the default icon
        state.findFolderItem(new File(track.getParentFile(), "b.mp3"), false, true).coverState = FileItem.CoverState.EMBEDDED_COVER_NOT_FOUND;
        adapter.onBindViewHolder(holder, rows().indexOf("b.mp3"));
        // The holder was last bound to b.mp3, which shows the default icon; binding a.mp3 again
        // must bring back the loader's bitmap.
        adapter.onBindViewHolder(holder, rows().indexOf("a.mp3"));
        Drawable shown = holder.coverView.getDrawable();
        assertTrue(shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() == loader.cover);
    }

    @Test
    public void aCoverTapSelectsTheRowOnlyWhileItsCheckboxIsShown() {
        tap("music");
        tap("Rock");
        AppState state = AppState.getInstanceOrNull();
        RecyclerView list = controller.get().findViewById(R.id.browser_list);
        int a = rows().indexOf("a.mp3");
        // With multiselect on and the rows rebound, the checkbox is shown and a cover tap selects
        // that row's position.
        state.multiselectActive = true;
        list.getAdapter().notifyDataSetChanged();
        list.getChildAt(rows().indexOf("a.mp3")).findViewById(R.id.imageView_item_folder_cover).performClick();
        assertEquals(Collections.singleton(a), state.selectedPositions);
        // With multiselect off, a second cover tap leaves the selection as it was.
        state.multiselectActive = false;
        list.getAdapter().notifyDataSetChanged();
        ImageView cover = list.getChildAt(rows().indexOf("a.mp3")).findViewById(R.id.imageView_item_folder_cover);
        cover.performClick();
        assertEquals(Collections.singleton(a), state.selectedPositions);
        // the tap goes to the row
        assertFalse(cover.isClickable());
    }

    @Test
    public void theIconOfARecycledRootFolderRowNoLongerDeletes() {
        List<Integer> deleted = new ArrayList<>();
        FlexibleAdapter<IFlexible> adapter = new FlexibleAdapter<>(new ArrayList<>());
        FileItem rootRow = new FileItem(root, FileItem.ItemType.ROOT_FOLDER, null);
        // The root row's icon click reports its position into deleted.
        rootRow.setClickListener(deleted::add);
        FileItem.ItemViewHolder holder = rootRow.createViewHolder(
                LayoutInflater.from(controller.get()).inflate(R.layout.file_item, null), adapter);
        rootRow.bindViewHolder(adapter, holder, 0, Collections.emptyList());
        // The same holder is rebound to a plain track, so the root row's icon listener must no
        // longer fire.
        new FileItem(track, FileItem.ItemType.FILE, null).bindViewHolder(adapter, holder, 0, Collections.emptyList());
        holder.iconView.performClick();
        assertEquals(Collections.emptyList(), deleted);
        assertFalse(holder.iconView.isClickable());
    }

    @Test
    public void aLockedFolderWithAParentListsItsParentFirst() {
        AppState state = AppState.getInstanceOrNull();
        state.audioFolderMode = true;
        // In audio folder mode a locked folder item with root as its parent lists root at index 0
        // and its own track after it.
        FileItem rock = new FileItem(track.getParentFile(), 1, root, true);
        rock.locked = true;
        rock.addFile(track);
        assertEquals(root, rock.getFileAt(0, 0, state));
        assertEquals(track, rock.getFileAt(1, 0, state));
    }
}
