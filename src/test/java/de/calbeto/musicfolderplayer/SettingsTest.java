package de.calbeto.musicfolderplayer;

import static de.calbeto.musicfolderplayer.LibraryTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private AppState state;

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private PreferencesActivity openSettings() {
        if (state == null) {
            state = AppState.getInstance(context, handler);
        }
        return Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    }

    private static void click(PreferencesActivity activity, String key) {
        Preference preference = activity.findPreference(key);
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
        input.getInputEditText().setText("my-settings");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        File exported = new File(Environment.getExternalStorageDirectory(), "my-settings.json");
        assertTrue(exported.isFile());
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
                .contains(exported.getAbsolutePath()));

        ((ListPreference) activity.findPreference("colorScheme")).setValue("dark");
        click(activity, "importPreferences");
        ListView files = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        int position = Arrays.asList(names(files)).indexOf("my-settings.json");
        shadowOf(files).performItemClick(position);
        idle();
        assertEquals("light", prefs.getString("colorScheme", null));

        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(messages.contains(HandlerMessage.CLOSE_APPLICATION));
        assertTrue(activity.isFinishing());
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static String[] names(ListView list) {
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) list.getAdapter().getItem(i);
        }
        return names;
    }
}
