/*
 * Builds the settings screen from a preference resource and wires listeners that keep dependent
 * options enabled or disabled in step with the values they depend on: color scheme drives the dark
 * file icon option, folder progress drives the autoplay options, and view mode plus the two audio
 * folder flags drive the root folder options. Everything reads and writes the shared AppState
 * instance fetched in onCreate, and if none exists no listener is wired at all. Entries are
 * removed or trimmed by API level and by AppState flags. Export and import run through dialogs,
 * and root folder choices come back through onActivityResult from a separate activity. While the
 * screen is resumed, notification preference changes are forwarded as delayed handler messages.
 */
package de.calbeto.musicfolderplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	/**
	 * Shared app state fetched once in onCreate; it stays null when AppState has no instance,
	 * which is why onActivityResult and onSharedPreferenceChanged check it before use.
	 */
	private AppState settings;
	
	protected void attachBaseContext(Context newBase) {
	      // The base context goes through LocaleWrapper.wrapContext before anything else uses it,
	      // so resources loaded later come from the wrapped context.
	      super.attachBaseContext(LocaleWrapper.wrapContext(newBase));
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	    
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call below, since those look up keys in the hierarchy
        // this inflates.
        addPreferencesFromResource( 2131886083 );
        settings = AppState.getInstanceOrNull();
        // Without app state the inflated preferences are still shown, but none of the listeners,
        // initial states or removals below are applied.
        if (settings == null){
            return;
        }
        
        Preference rootFolderPref = findPreference("choose_root_folder_preference");
        rootFolderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Request code 0 is not inspected later; onActivityResult instead checks the
				// foldersChanged flag that the other activity leaves in AppState.
				startActivityForResult(new Intent(PreferencesActivity.this, RootFoldersActivity.class), 0);
				return true;
			}
		});
        
        Preference darkFileIconPref = findPreference("darkFileIcon");
        
        Preference colorSchemePref = findPreference("colorScheme");
        // Only "dark" always enables the dark file icon option; "system" enables it just when the
        // system is in dark mode, and every other value, null included, disables it.
        colorSchemePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue != null && newValue.toString().equals("system")) {
					// Recomputes the cached flag from the current resources so the "system" branch
					// below uses an up to date value.
					settings.isSystemDarkMode = settings.isSystemDarkMode(getResources());
				}
				if (newValue != null && newValue.toString().equals("dark")){
					darkFileIconPref.setEnabled(true);
				} else if (newValue != null && newValue.toString().equals("system")){
					darkFileIconPref.setEnabled(settings.isSystemDarkMode);
				} else {
					darkFileIconPref.setEnabled(false);
				}
				// Returning true lets the preference store the new value.
				return true;
			}
		});
        // The stored scheme decides the starting state, by the listener's own rule.
        colorSchemePref.getOnPreferenceChangeListener().onPreferenceChange(colorSchemePref,
                ((ListPreference) colorSchemePref).getValue());
        
        // Below Jelly Bean gapless playback is greyed out and the notification seek buttons option
        // is removed outright; each lookup is null-checked so a missing key is simply skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            Preference gapless = findPreference("gaplessPlayback");
            if (gapless != null){
                gapless.setEnabled(false); 
            }
            
            Preference seekButtons = findPreference("showNotificationSeekButtons");
            if (seekButtons != null){
                PreferenceScreen notificationPrefs = (PreferenceScreen) findPreference("notification_preferences");
                if (notificationPrefs != null){
                    notificationPrefs.removePreference(seekButtons);
                }
            }
        }
        
        final CheckBoxPreference autoplayFolder = (CheckBoxPreference) findPreference("autoplayFolder");
        final CheckBoxPreference autoplayFile = (CheckBoxPreference) findPreference("autoplayFile");
        // Initial state comes from the saved progress mode in AppState; the listener below keeps
        // both boxes in step afterwards.
        if (autoplayFolder != null && settings.folderProgress.equals("do_not_save")){
            autoplayFolder.setEnabled(false);
            autoplayFile.setEnabled(false);
        }
        
        ListPreference saveStatePref = (ListPreference)findPreference("folderProgress");
        saveStatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
			    // Example: choosing "do_not_save" disables both autoplay boxes, while any other
			    // value enables them again.
			    boolean doNotSave = newValue.toString().equals("do_not_save");
			    if (autoplayFolder != null){
			        autoplayFolder.setEnabled(!doNotSave);
			    }
			    if (autoplayFile != null){
			        autoplayFile.setEnabled(!doNotSave);
			    }
				return true;
			}
		});
        
        final CheckBoxPreference useCustomFoldersPref = (CheckBoxPreference) findPreference("useCustomAudioFolders");
        final CheckBoxPreference groupByFoldersPref = (CheckBoxPreference) findPreference("groupByAudioFolders");
        final ListPreference viewModePref = (ListPreference) findPreference("viewMode2");
        // Each of the three listeners passes its own new value plus the current values of the
        // other two, because a preference still holds its old value while its change listener
        // runs.
        viewModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updatePreferenceStates(newValue.toString(), useCustomFoldersPref.isChecked(), groupByFoldersPref.isChecked());
				return true;
			}
		});
        
        useCustomFoldersPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updatePreferenceStates(viewModePref.getValue().toString(), (Boolean)newValue, groupByFoldersPref.isChecked());
				return true;
			}
		});
        
        groupByFoldersPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updatePreferenceStates(viewModePref.getValue().toString(), useCustomFoldersPref.isChecked(), (Boolean)newValue);
				return true;
			}
		});
        // Applies the same rules once with the stored values so the initial enabled states match
        // what the listeners would produce.
        updatePreferenceStates(viewModePref.getValue(),
                useCustomFoldersPref.isChecked(),
                groupByFoldersPref.isChecked());
        
        PreferenceScreen advertisements = (PreferenceScreen) findPreference("advertisements");
        // With adsMode 1 the advertisements entry stays, and tapping it sets a static flag in
        // AppState and closes this screen; any other mode removes the entry from the privacy
        // screen.
        if (settings.adsMode == 1){
            advertisements.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppState.showAdsOnExit = true;
                    PreferencesActivity.this.finish();
                    return true;
                }
            });
        } else {
            PreferenceScreen privacySettings = (PreferenceScreen) findPreference("privacyPreferencesScreen");
            if (privacySettings != null){
                privacySettings.removePreference(advertisements);
            }
        }
        
        Preference exportPref = findPreference("exportPreferences");
        exportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
			    String exportFileName;
			    // The name last typed in this session is offered as the default, otherwise the
			    // name from AppState.getEditionName(false).
			    if (settings.exportFileName != null) {
                    exportFileName = settings.exportFileName;
                } else {
                    exportFileName = AppState.getEditionName(false);
                }
				// Text input dialog that needs 1 to 50 characters; the false passed to input()
				// disallows empty input.
				new MaterialDialog.Builder(PreferencesActivity.this)
                        .title(2131690640)
                        .content(2131690639)
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .inputRangeRes(1, 50, 2131099831)
                        .contentGravity(GravityEnum.CENTER)
                        .input("", exportFileName, false, new MaterialDialog.InputCallback() {
                    @Override public void onInput(MaterialDialog dialog, CharSequence input) {
                        // The name is stored before the length check so it becomes the next
                        // default; an empty name ends here without exporting.
                        settings.exportFileName = input.toString();
                        if (settings.exportFileName == null || settings.exportFileName.length() == 0){
                            return;
                        }
                        File prefFile = AppState.getExportFile(settings.exportFileName);
                        boolean success = AppState.exportPreferences(PreferencesActivity.this, prefFile);
                        String message;
                        if (success == true){
                            message = getString(2131689628);
                            // The {%EXPORTFILE} placeholder in the success text is replaced with
                            // the full path of the written file.
                            message = message.replace("{%EXPORTFILE}", prefFile.getAbsolutePath());
                        } else {
                            message = getString(2131689625);
                        }
                        createMessageDialog(message).show();
                    }}).negativeText(2131689524).show();
				
				return true;
			}
		});
        
        Preference importPref = findPreference("importPreferences");
        importPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The picker gets the same AppState and has .prefs and .json registered as
				// extensions.
				FilePickerDialog dialog = new FilePickerDialog(PreferencesActivity.this, settings);
				dialog.addExtension(".prefs");
				dialog.addExtension(".json");
				dialog.setFileListener(new FilePickerDialog.OnFileSelectedListener() {
					
					@Override
					public void onFileSelected(File file) {
						// A selection that is not an existing regular file is ignored and no
						// message is shown.
						if (file.exists() && file.isFile()){
							boolean success = settings.importPreferences(file);
						    String message = getString(success == true ? 2131690390 : 2131690385);
						    // Runs for both outcomes; replace leaves a text without the
						    // placeholder unchanged.
						    message = message.replace("{%EXPORTFILE}", file.getAbsolutePath());
						    AlertDialog messageDialog = createMessageDialog(message);
						    if (success == true){
						    	// Only after a successful import does dismissing the message queue
						    	// CLOSE_APPLICATION 250 ms later and finish this screen.
						    	messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										settings.sendMessageAfterDelay(HandlerMessage.CLOSE_APPLICATION, 250);
										PreferencesActivity.this.finish();										
									}});
						    }
						    messageDialog.show();
						}
					}
				});
				dialog.show();
				return true;
				
			}
		});
        
        CheckBoxPreference decoders = (CheckBoxPreference) findPreference("useInternalDecoders");
        // The summary is a formatted string with a second string inserted as its argument.
        decoders.setSummary(getString(2131690770, getString(2131690393)));
        
        // When AppState disables it, the car sports screen is removed from the root screen, but
        // only if both screens are found.
        if (settings.disableCarSportsScreen == true){
        	PreferenceScreen rootscreen = (PreferenceScreen) findPreference("preferences_screen_parent");
        	PreferenceScreen carSportsScreen = (PreferenceScreen) findPreference("car_sports_mode_preferences");
        	if (rootscreen != null && carSportsScreen != null){
        		rootscreen.removePreference(carSportsScreen);
        	}
        }

        // Below API 29 only the first two color schemes are offered
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            ListPreference colorSchemePrefList = (ListPreference) findPreference("colorScheme");
            CharSequence[] entries = colorSchemePrefList.getEntries();
            CharSequence[] entryValues = colorSchemePrefList.getEntryValues();
            // Range 0 to 2 keeps indices 0 and 1; labels and values are cut alike so each label
            // still pairs with its stored value.
            CharSequence[] modifiedEntries = Arrays.copyOfRange(entries, 0, 2);
            CharSequence[] modifiedEntriesValues = Arrays.copyOfRange(entryValues, 0, 2);
            colorSchemePrefList.setEntries(modifiedEntries);
            colorSchemePrefList.setEntryValues(modifiedEntriesValues);
        }

        // Up to and including API 29 the media database cache option is removed from the folder
        // setup screen.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q){
            CheckBoxPreference disableCache = (CheckBoxPreference) findPreference("disableMediaDatabaseCache");
            PreferenceScreen setupScreen = (PreferenceScreen) findPreference("folder_setup_preferences");
            if (setupScreen != null && disableCache != null) {
                setupScreen.removePreference(disableCache);
            }
        }
	}
	
	/**
	 * In explorer mode the root folder choice, shuffle saving and new root folder detection are
	 * enabled and both audio folder options are disabled; in any other mode the two audio folder
	 * options are enabled, detection is off, the root folder choice follows useCustomFolders and
	 * shuffle saving needs both flags. Example: mode "tree", custom true, group false enables the
	 * root folder choice but not shuffle saving. Preferences are looked up again by key on every
	 * call.
	 */
	private void updatePreferenceStates(String viewMode, boolean useCustomFolders, boolean groupByFolders){
	    CheckBoxPreference groupByAudioFolders = (CheckBoxPreference) findPreference("groupByAudioFolders");
	    CheckBoxPreference useCustomAudioFolders = (CheckBoxPreference) findPreference("useCustomAudioFolders");
        CheckBoxPreference detectNewAudioRootFolders = (CheckBoxPreference) findPreference("detectNewAudioRootFolders");
        CheckBoxPreference saveShuffleModeOfFolders = (CheckBoxPreference) findPreference("saveShuffleModeOfAudioFolders");
	    PreferenceScreen rootFolderScreen = (PreferenceScreen) findPreference("choose_root_folder_preference");
	    if ("explorer".equals(viewMode)){
			rootFolderScreen.setEnabled(true);
			saveShuffleModeOfFolders.setEnabled(true);
	    } else {
	    	rootFolderScreen.setEnabled(useCustomFolders);
	    	saveShuffleModeOfFolders.setEnabled(useCustomFolders == true && groupByFolders == true);
	    }
		groupByAudioFolders.setEnabled(!("explorer".equals(viewMode)));
		useCustomAudioFolders.setEnabled(!"explorer".equals(viewMode));
		detectNewAudioRootFolders.setEnabled("explorer".equals(viewMode));
	}
	
	/**
	 * Builds without showing an info dialog whose OK button only dismisses it, so callers can
	 * attach a dismiss listener before calling show().
	 */
	private AlertDialog createMessageDialog(String message){
        AlertDialog messageDialog = new AlertDialog.Builder(this).setTitle(2131690391).setCancelable( true )
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(getString(android.R.string.ok), null)
                .setMessage(message)
                .create();
        return messageDialog;
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RootFoldersActivity leaves a saved list in AppState. The other preferences are read back
        // first, so that saving the list does not undo what was changed on this screen.
        if (settings != null && settings.foldersChanged && settings.customFolderList != null) {
            settings.loadPreferences();
            // Copied into a new list, and the pending list and flag are then cleared so the same
            // result is not applied twice.
            settings.audioRootFolders = new ArrayList<>(settings.customFolderList);
            settings.customFolderList = null;
            settings.foldersChanged = false;
            // Saved first, then the root folders are reloaded and a library load is started with
            // the new list.
            settings.savePreferences();
            settings.reloadRootFolders(false, false);
            settings.startLibraryLoad(true, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try{
            // The listener is registered only between onResume and onPause, so changes made while
            // the screen is paused are not forwarded.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        } catch (Exception e){}    
    }

    @Override
    protected void onResume() {
        super.onResume();        
        try{
            SharedPreferences app = getPreferenceScreen().getSharedPreferences();
            app.registerOnSharedPreferenceChangeListener(this);
        } catch (Exception e1){}
    } 
    
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only keys starting with "showNotification" act: a preference reload is queued at 700 ms
		// and a notification update at 1000 ms, so the reload is scheduled ahead of the update.
		if (key != null && settings != null){
			if (key.startsWith("showNotification")){
				settings.sendMessageAfterDelay(HandlerMessage.RELOAD_PREFERENCES, 700);
				settings.sendMessageAfterDelay(HandlerMessage.UPDATE_NOTIFICATION, 1000);
			}
		}
	}
}
