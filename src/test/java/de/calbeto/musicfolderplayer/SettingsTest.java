/*
 * Drives the settings screens as a user would: preference clicks, dialogs reached through
 * ShadowDialog, rows tapped in the file picker, and the root folder editor run as its own activity
 * whose result is fed back to settings. Checks go both ways, to the stored SharedPreferences
 * values and to what AppState reads from them or reports to the recording handler. Work posted to
 * the main looper runs only when idle is called, so the helpers idle after each action.
 * RecyclerViews are measured and laid out by hand so view holders exist. AppState is created
 * lazily in openSettings unless a test first creates it with its own roots.
 */
package de.calbeto.musicfolderplayer;

import static de.calbeto.musicfolderplayer.LibraryTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SharedPreferences prefs;
    private AppState state;

    @Before
    public void setUp() throws Exception {
        reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // the picker keeps its folder for the process; each test has its own storage
        ReflectionHelpers.setStaticField(FilePickerDialog.class, "currentDir", null);
    }

    private PreferencesActivity openSettings() {
        // Tests that need their own root folders create the instance before this, and that
        // instance is kept.
        if (state == null) {
            state = AppState.getInstance(context, handler);
        }
        return Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    }

    private static void click(PreferencesActivity activity, String key) {
        Preference preference = activity.findPreference(key);
        // The click listener is called directly, as a tap would call it; idling then runs whatever
        // it posted, such as showing a dialog.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exportThenImportRestoresAChangedPreference() throws Exception {
        PreferencesActivity activity = openSettings();
        click(activity, "exportPreferences");
        MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The typed name becomes my-settings.json in the external storage root.
        input.getInputEditText().setText("my-settings");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        File exported = new File(Environment.getExternalStorageDirectory(), "my-settings.json");
        assertTrue(exported.isFile());
        // The confirmation dialog names the full path that was written.
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
                .contains(exported.getAbsolutePath()));

        ((ListPreference) activity.findPreference("colorScheme")).setValue("dark");
        // colorScheme was changed to dark after the export, so importing the file must bring back
        // the exported light value.
        click(activity, "importPreferences");
        tapFile("my-settings.json");
        assertEquals("light", prefs.getString("colorScheme", null));

        // Dismissing the result dialog starts the shutdown: within a second the handler gets
        // CLOSE_APPLICATION and the settings screen finishes.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(messages.contains(HandlerMessage.CLOSE_APPLICATION));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filePickerWithoutExtensionsSelectsTheTappedFile() throws Exception {
        File song = file(Environment.getExternalStorageDirectory(), "a.mp3");
        List<File> selected = new ArrayList<>();
        // The picker is built with no extension filter, so the mp3 is listed and the listener gets
        // the tapped File.
        new FilePickerDialog(openSettings(), state).setFileListener(selected::add).show();
        tapFile("a.mp3");
        assertEquals(Arrays.asList(song), selected);
    }

    private static void tapFile(String name) {
        // The first ListView in the latest dialog is the file list, and its items are names held
        // as strings.
        ListView files = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, 0);
        for (int i = 0; i < files.getCount(); i++) {
            // Every row with a matching name is clicked, then the looper runs once after the loop.
            if (files.getItemAtPosition(i).equals(name)) {
                shadowOf(files).performItemClick(i);
            }
        }
        idle();
    }

    @Test
    public void rootFolderEditorAddsRemovesReordersAndSaveChangesWhatTheLibraryScans() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File a = new File(storage, "A"), b = new File(storage, "B"), c = new File(storage, "C");
        file(a, "a.mp3");
        file(b, "b.mp3");
        file(c, "c.mp3");
        // Roots A and B with the flat view mode; C exists but is not a root yet.
        preferences(a, b).putString("viewMode2", "flat").commit();
        state = AppState.getInstance(context, handler);
        // The first scan of A and B has to finish before the editor runs.
        assertTrue(await(HandlerMessage.FILE_SCAN_FINISHED));
        PreferencesActivity settings = openSettings();
        click(settings, "choose_root_folder_preference");
        // Settings starts the editor for a result, and the same intent is used later to hand that
        // result back.
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        RootFoldersActivity editor = Robolectric.buildActivity(RootFoldersActivity.class, intent).setup().get();

        // Add opens a folder list inside the editor; after the first row is clicked the list is
        // laid out again before C is searched for by file.
        editor.findViewById(R.id.buttonAdd).performClick();
        RecyclerView folders = layout(editor, R.id.folder_list);
        folders.findViewHolderForAdapterPosition(0).itemView.performClick();
        folders = layout(editor, R.id.folder_list);
        FolderItemAdapter adapter = (FolderItemAdapter) folders.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (((FileItem) adapter.getItem(i)).getFile().equals(c)) {
                folders.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        // Select adds the chosen folder, making the roots A, B, C.
        editor.findViewById(R.id.btn_folder_browser_select).performClick();

        RecyclerView roots = layout(editor, R.id.rootfoldersrecyclerview);
        // The image button removes the first root, A, which leaves B, C; the move then swaps the
        // first two rows, giving C, B.
        roots.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).performClick();
        roots = layout(editor, R.id.rootfoldersrecyclerview);
        adapter = (FolderItemAdapter) roots.getAdapter();
        adapter.getItemTouchHelperCallback().onMove(roots,
                roots.findViewHolderForAdapterPosition(0), roots.findViewHolderForAdapterPosition(1));
        editor.findViewById(R.id.buttonSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // Clearing the messages makes await wait for the rescan instead of matching the first
        // scan.
        messages.clear();
        // Delivering the editor's result to settings saves the new roots and starts a rescan.
        shadowOf(settings).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(await(HandlerMessage.FILE_SCAN_FINISHED));
        // The stored order is C then B, and the first saved root key now holds C.
        assertEquals(Arrays.asList(c.getPath(), b.getPath()), state.audioRootFolders);
        assertEquals(c.getPath(), prefs.getString("audioRootFolder_0", null));
        assertTrue(state.rootFolderEntry.folders.containsAll(Arrays.asList(b, c)));
        assertFalse(state.rootFolderEntry.folders.contains(a));
    }

    @Test
    public void anEditOutlivesRotationAndCancelAndBackKeepTheOldRootFolders() throws Exception {
        File a = new File(Environment.getExternalStorageDirectory(), "A");
        file(a, "a.mp3");
        preferences(a).commit();
        state = AppState.getInstance(context, handler);
        // Built with no intent; removing the only root leaves an empty list that must survive
        // recreate.
        ActivityController<RootFoldersActivity> controller = Robolectric.buildActivity(RootFoldersActivity.class).setup();
        layout(controller.get(), R.id.rootfoldersrecyclerview).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.image).performClick();
        RootFoldersActivity editor = controller.recreate().get();
        assertEquals(0, layout(editor, R.id.rootfoldersrecyclerview).getAdapter().getItemCount());
        // Back alone does not leave the editor; Cancel does, with RESULT_CANCELED.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        editor.findViewById(R.id.buttonCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        // Cancel leaves no pending custom list, and the saved roots stay A.
        assertNull(state.customFolderList);
        assertEquals(Arrays.asList(a.getPath()), state.audioRootFolders);
    }

    @Test
    public void seekBarPreferencesStoreWhatAppStateReadsBack() {
        PreferencesActivity activity = openSettings();
        View view = openSeekBarDialog(activity, "seekButton1");
        // Radio 3 and then radio 0 are chosen, so 0 is the choice that is saved.
        find(view, RadioButton.class, 3).performClick();
        find(view, RadioButton.class, 0).performClick();
        // Seek button amounts are stored as the progress plus one, so 24 gives 25 and 49 gives 50;
        // AppState reads font size progress 12 as 22 and balance 70 as -30.
        closeSeekBarDialog(view, 24);
        closeSeekBarDialog(openSeekBarDialog(activity, "fontSize"), 12);
        closeSeekBarDialog(openSeekBarDialog(activity, "balance"), 70);
        find(openSeekBarDialog(activity, "seekButton2"), RadioButton.class, 1).performClick();
        // Cancelling drops the radio choice made in the dialog, so reopening and saving keeps the
        // earlier direction, stored as -.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        closeSeekBarDialog(openSeekBarDialog(activity, "seekButton2"), 49);
        assertEquals("-;50;s", prefs.getString("seekButton2", null));
        assertEquals("+;25;s", prefs.getString("seekButton1", null));
        state.loadPreferences();
        // loadPreferences parses +;25;s into forward, seconds and an amount of 25.
        assertTrue(state.seekButton1Forward && state.seekButton1Seconds);
        assertEquals(25, state.seekButton1Value);
        assertEquals(22, state.fontSize);
        assertEquals(-30, state.balance);
    }

    @Test
    public void dependentPreferencesFollowTheValuesTheyDependOn() {
        PreferencesActivity activity = openSettings();
        // In the default view mode the root folder chooser and new-root detection are on, while
        // grouping and custom folders are off.
        assertEnabled(activity, true, "choose_root_folder_preference", "detectNewAudioRootFolders");
        assertEnabled(activity, false, "groupByAudioFolders", "useCustomAudioFolders");
        // The flat mode turns the grouping options on and new-root detection off.
        change(activity, "viewMode2", "flat");
        assertEnabled(activity, true, "choose_root_folder_preference", "saveShuffleModeOfAudioFolders",
                "groupByAudioFolders", "useCustomAudioFolders");
        assertEnabled(activity, false, "detectNewAudioRootFolders");
        // Each later change switches off only the preferences that depend on it.
        change(activity, "groupByAudioFolders", false);
        assertEnabled(activity, false, "saveShuffleModeOfAudioFolders");
        change(activity, "useCustomAudioFolders", false);
        assertEnabled(activity, false, "choose_root_folder_preference");
        // do_not_save turns off both autoplay options; the dark scheme turns the dark icon option
        // on, and light turns it off again.
        change(activity, "folderProgress", "do_not_save");
        assertEnabled(activity, false, "autoplayFolder", "autoplayFile");
        change(activity, "colorScheme", "dark");
        assertEnabled(activity, true, "darkFileIcon");
        change(activity, "colorScheme", "light");
        assertEnabled(activity, false, "darkFileIcon");
    }

    @Test
    public void aChangedNotificationPreferenceReloadsThePreferencesThenTheNotification() {
        PreferencesActivity activity = openSettings();
        ((CheckBoxPreference) activity.findPreference("gaplessPlayback")).setChecked(true);
        ((CheckBoxPreference) activity.findPreference("showNotificationSeekButtons")).setChecked(true);
        // Two changes inside the wait yield one reload and then one notification update, in that
        // order and only once each.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList(HandlerMessage.RELOAD_PREFERENCES, HandlerMessage.UPDATE_NOTIFICATION), messages);
    }

    /** As the framework does: the listener sees the new value, then it is stored. */
    private static void change(PreferencesActivity activity, String key, Object value) {
        Preference preference = activity.findPreference(key);
        // The listener must accept the value; otherwise the stored value would not match what it
        // saw.
        assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
        if (preference instanceof ListPreference) {
            ((ListPreference) preference).setValue((String) value);
        } else {
            ((CheckBoxPreference) preference).setChecked((Boolean) value);
        }
    }

    private static void assertEnabled(PreferencesActivity activity, boolean enabled, String... keys) {
        for (String key : keys) {
            // The key is the failure message, naming the preference that was wrong.
            assertEquals(key, enabled, activity.findPreference(key).isEnabled());
        }
    }

    private static View openSeekBarDialog(PreferencesActivity activity, String key) {
        // The preference's onClick is called by reflection to open its dialog, and the latest
        // dialog's decor view is returned for searches.
        ReflectionHelpers.callInstanceMethod(activity.findPreference(key), "onClick");
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void closeSeekBarDialog(View view, int progress) {
        // Sets the first SeekBar, confirms with the positive button, then runs the looper so the
        // posted work runs.
        find(view, SeekBar.class, 0).setProgress(progress);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static RecyclerView layout(Activity activity, int id) {
        // Posted work runs first, then the list is measured at 480 by 800 and laid out; without
        // the layout, findViewHolderForAdapterPosition has no holders to return.
        idle();
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The index-th view of the class, depth first. */
    private static <T extends View> T find(View view, Class<T> type, int index) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        // Throws IndexOutOfBoundsException when fewer than index + 1 views match.
        return found.get(index);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // A view is added before its children, so the indexes count in pre-order.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
