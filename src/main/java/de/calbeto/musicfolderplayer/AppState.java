package de.calbeto.musicfolderplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Pair;

import androidx.documentfile.provider.DocumentFile;

import com.google.ads.consent.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;

import history.RecentFilesDatabase;

/**
 * Only one instance exists per process, kept in the static field instance. The constructor is
 * private and createInstance is its only caller, so every other path goes through createInstance,
 * getInstance or getInstanceOrNull.
 */
public class AppState {
    public static String favoritesPlaylistName = "mfp_favorites";
    /**
     * Read by isAdFree together with the package-name test; nothing in this class sets it.
     */
    public static boolean adsDisabled;
    public static boolean interstitialShowing;
    /**
     * Set on every createInstance call and used by the two log*Event methods. Those calls swallow
     * any exception, including a null field before createInstance has run.
     */
    private static FirebaseAnalytics analytics;
    public static boolean startedFromWidget;
    /**
     * Kept static so the scanner callbacks created in exportPreferences can reach the connection
     * to scan and disconnect, since they run after that method has returned. A later export
     * replaces it.
     */
    private static MediaScannerConnection mediaScannerConnection;
    private static AppState instance;
    /**
     * Filled lazily by loadVersionInfo from PackageInfo and written into exports and preferences.
     * Both fields stay null when the lookup fails, and callers retry on their next use.
     */
    public static Integer appVersionCode;
    public static String appVersionName;
    /**
     * Same order as the ordinals that sendMessage and its variants put into Message.what, so
     * indexing this array with a received what yields the HandlerMessage again.
     */
    public static HandlerMessage[] messageTypes = HandlerMessage.values();
    /**
     * Static guard for ShuffleScanThread. While one run has it set, a second thread only sends
     * SHUFFLE_SCAN_FINISHED and returns without scanning.
     */
    private static boolean shuffleScanRunning = false;
    public static int interstitialCount = 0;
    public static int bannerCount = 0;
    public static int adRequestCount = 0;
    public static int requestsSinceLastAd = 0;
    public static long lastInterstitialTime = 0L;
    /**
     * These values come from the "online_config" preferences in loadOnlineConfig; the defaults
     * shown here apply until that method runs.
     */
    public static long appodealBannerPercentage = 0L;
    public static long appodealInterstitialPercentage = 0L;
    public static long tunnelcraftInterstitialPercentage = 0L;
    /**
     * Compared with a fresh random number from 0 to 99 in shouldShowFallbackBanner. The default 50
     * returns true for draws 0 to 49, about half the calls.
     */
    public static long tunnelcraftFallbackBannerProbability = 50L;
    public static boolean showTunnelcraftAds = false;
    public static boolean tunnelcraftInterstitialOnlyFallback = true;
    public static boolean consentRequired = false;
    public static boolean adsInitialized = false;
    /**
     * Read by shouldShowFallbackBanner. 0 turns the banner off, and 1 and 2 each suppress it when
     * one particular other package is installed. Any other value skips both package checks and
     * goes straight to the random draw.
     */
    public static int fallbackAdMode = 0;
    public static boolean showRateDialog = false;
    public static boolean hideFileExtensionGlobal = false;
    /**
     * Fixed mount points probed by getStorageDirectories and getLegacyStorageDirectories; only
     * entries that exist as directories are used. The first method appends a missing trailing
     * slash, so "/mnt/udisk" becomes "/mnt/udisk/".
     */
    public static String[] knownExternalStoragePaths = {"/mnt/udisk", "/mnt/sdcard2", "/mnt/extSdCard", "/mnt/ext_card",
            "/mnt/media_rw", "/storage/extSdCard/", "/storage/sdcard1/", "/storage/sdcard2/", "/storage/sdcard3/",
            "/storage/exfat_uuid/", "/storage/external_sd/", "/storage/external_SD/", "/storage/external_Sd/",
            "/storage/external_storage/", "/storage/external/", "/storage/ext_sd/", "/storage/MicroSD/",
            "/storage/removable/sdcard1/", "/storage/usbcard1/", "/storage/usbcard2/", "/storage/usbdisk/",
            "/storage/usbdisk0/", "/storage/usbdisk1/", "/storage/usbdisk2/", "/storage/UsbDriveA/",
            "/storage/UsbDriveB/", "/Removable/MicroSD/", "/Removable/USBdisk1/", "/Removable/USBdisk2/",
            "/storage/usbotg/", "/storage/0000-0000/"};
    /**
     * The three flags below are decided once per process by the static block. equalizerSupported
     * can later turn false in initEqualizer or loadPreferences, but nothing in this class sets any
     * of them back to true.
     */
    static boolean equalizerSupported;
    static boolean virtualizerSupported;
    static boolean presetReverbSupported;
    /**
     * Set at the end of the first loadPreferences. Until then a stored disableEqualizer switches
     * equalizer support off for the whole process; later loads no longer do.
     */
    static boolean preferencesLoaded;
    public static boolean showAds;
    public static long minTimeForFirstInterstitial;
    public static long minTimeBetweenInterstitials;
    public static boolean interstitialsActive;
    public static boolean onlyPausedInterstitials;
    public static boolean extractCoversFromAudioFiles;

    static {
        equalizerSupported = false;
        virtualizerSupported = false;
        presetReverbSupported = false;
        preferencesLoaded = false;
        showAds = true;
        // Milliseconds: 30000 is 30 seconds and 600000 is 10 minutes. These defaults are set in
        // this block, not at the declarations.
        minTimeForFirstInterstitial = 30000L;
        minTimeBetweenInterstitials = 600000L;
        interstitialsActive = true;
        onlyPausedInterstitials = false;
        extractCoversFromAudioFiles = true;
        try {
            EqualizerWrapper.checkAvailable();
            equalizerSupported = true;
        } catch (Throwable e) {
            equalizerSupported = false;
        }
        try {
            VirtualizerWrapper.checkAvailable();
            virtualizerSupported = true;
        } catch (Throwable e) {
            virtualizerSupported = false;
        }
        try {
            PresetReverbWrapper.checkAvailable();
            presetReverbSupported = true;
        } catch (Throwable e) {
            presetReverbSupported = false;
        }
        AppLog.debug("MFP.AppState", "Equalizer supported: " + equalizerSupported);
        AppLog.debug("MFP.AppState", "Virtualizer supported: " + virtualizerSupported);
        AppLog.debug("MFP.AppState", "PresetReverb supported: " + presetReverbSupported);
    }

    /**
     * Set by createAppDirectory whether or not the directory could be made.
     */
    public boolean appDirectoryRequested;
    public boolean isActivityVisible;
    public boolean backButtonExits;
    public boolean disableEqualizer;
    public boolean markFavoritesInListView;
    /**
     * Top entry of the flat view (viewMode 0). loadLibrary shows it when audio roots are not
     * grouped, and navigate and getNavigationParent return it when moving up in the flat view.
     */
    FileItem rootFolderEntry;
    /**
     * Cache for the hidden ".MusicFolderPlayer" folder inside the public Music directory. It stays
     * null until that folder exists, and only createAppDirectory creates the folder.
     */
    private File appDirectory;
    /**
     * Destination of navigate when leaving favorites or playlists in the explorer view outside
     * audio folder mode. When it is null, the primary external storage directory is used instead.
     */
    public File previousFolder;
    public boolean resumeAfterCall;
    public boolean disableViewPagerSwipeGesture;
    public boolean saveRepeatMode;
    public File playlistsDir;
    /**
     * Together with playingFromPlaylist, this decides where progress is recorded, which entry
     * getNextFolder and resolveFolderItem return, and which list headers setCurrentTrack marks.
     * When both are set, saveLastPlayedFolder stores the playlist, not favorites.
     */
    public boolean playingFromFavorites;
    public boolean resumeAfterHeadsetPlug;
    public boolean showCoverInCarControls;
    public boolean repeatMode;
    /**
     * Entry of the favorites playlist, registered in folderMap under favoritesView.
     * loadFavoritesPlaylist leaves it non-null even when no favorites file exists.
     */
    FileItem favoritesEntry;
    public boolean playingFromPlaylist;
    public boolean resumeAfterBluetoothConnect;
    public boolean showLastPlayedFolderAfterStartup;
    /**
     * Entry listing all playlists. getNextFolder walks its folders list to find the next playlist,
     * and getNavigationParent returns it as the parent of a single playlist.
     */
    FileItem playlistsEntry;
    public boolean isScanningFolders;
    /**
     * The playlist now playing. updateLastPlayedPosition stores progress in it, and addToPlaylist
     * resets the player's next track when this playlist is edited.
     */
    public FileItem currentPlaylist;
    /**
     * Absolute path string; an empty string means none. getOrCreateFolderItem falls back to it
     * when asked for a folder that does not exist.
     */
    public String folderToBeShownAfterStartup;
    public boolean disablePlayingNowScreen;
    /**
     * Last FolderListThread started. getNextFolder polls its running flag when the track's folder
     * is not yet in the child list.
     */
    private FolderListThread folderListThread;
    public int startupFolderScrollIndex;
    public boolean disableEqualizerScreen;
    public boolean isPlaybackStarted;
    /**
     * Start time in milliseconds of the last accepted root scan; startRootScan compares each new
     * call against it.
     */
    private long lastRootScanStart;
    public boolean groupByAudioFolders;
    public boolean disableCarSportsScreen;
    /**
     * Read by loadLibrary after the scan: while it is set, no entry is chosen and no scan messages
     * are sent. The library load thread and the root scan thread both reset it when they start.
     */
    public boolean libraryLoadAborted;
    public FileItem folderToDelete;
    public boolean saveShuffleModeOfAudioFolders;
    public boolean hideFileExtension;
    public boolean audioFolderMode;
    public FileItem selectedFolderEntry;
    public int folderSorting;
    public boolean emulateAndroidPlayerBroadcasts;
    /**
     * Ordered keys of all non-favorites playlists. New playlists are inserted at index 0, and the
     * order is written to playlists.properties. loadPlaylists recreates the list, so it is null
     * until that call.
     */
    ArrayList<File> playlistFiles;
    /**
     * Root of the folder that is playing or shown. Its absolute path is the key for per-root
     * shuffle modes and effect settings. It can also be the favorites or playlists pseudo folder
     * while playing from those.
     */
    public File currentRootFolder;
    public boolean folderListDirty;
    public boolean reverseFolderSorting;
    public boolean alwaysShowFilenamesInWidgets;
    public long lastAdTime;
    public File lastSelectedFolder;
    public boolean trackListDirty;
    public int fileSorting;
    public boolean autoSwitchToCarSportsModeWired;
    public boolean crashreportsDisabled;
    public FileItem lastPlayedFolderEntry;
    public FileItem lastFolderEntry;
    public boolean coverLoading;
    public boolean reverseFileSorting;
    public boolean autoSwitchToCarSportsModeBluetooth;
    public boolean gdprInitialized;
    public String lastPlayedFolderPath;
    public boolean detailsVisible;
    public boolean hideTrackDetails;
    public boolean autoSwitchToCarSportsModeAtStartup;
    public boolean carModeActive;
    public boolean hideFolderDetails;
    public boolean showExitAdsUser;
    public boolean releaseMediaPlayer;
    public long lastSeekTime;
    public boolean useInternalDecoders;
    public FileItem searchResultsEntry;
    public File exportFile;
    public boolean isVersion51Upgrade;
    public boolean isPlaying;
    public boolean isPaused;
    public boolean isSeeking;
    public boolean isBuffering;
    public boolean allowVolumeGesture;
    public boolean isPreparing;
    public boolean isStopped;
    public boolean allowBalanceGesture;
    public boolean isSearching;
    public boolean searchActive;
    /**
     * String form of the retrace time as stored in preferences. loadPreferences parses it into
     * retraceTimeSeconds and keeps the old number when the string is not an integer.
     */
    public String retraceTime;
    public boolean isSelecting;
    public List<FileItem> selectedEntries;
    public int retraceTimeSeconds;
    public boolean playlistMigrationDone;
    public boolean isRefreshing;
    public FileItem recentEntry;
    public boolean preferFolderImageCarMode;
    public long lastUpdateTime;
    public boolean isEqualizerVisible;
    public boolean fullVersionPrefsImported;
    public PlaybackQueue playbackQueue;
    public String pendingPlaylistName;
    public boolean multipleLines;
    public int selectedIndex;
    public String searchQuery;
    public boolean widgetUpdatePending;
    public boolean compactList;
    public int eqBandCount;
    /**
     * Result of PlaylistFiles.readPlaylist, kept by importPlaylistFile until
     * createPlaylistFromImport uses its track list. The second element only has to be non-null
     * here.
     */
    public Pair<List<File>, Integer> pendingPlaylistImport;
    public boolean notificationVisible;
    /**
     * Built once in loadPreferences when the equalizer is supported. savePreferences writes
     * entries 0 to 3 band by band as the four custom presets.
     */
    public List<EqualizerPreset> eqPresets;
    public boolean isFullscreen;
    public int totalPlayTime;
    /**
     * One value per equalizer band: the wrapper's center frequency divided by 1000, filled by
     * initEqualizer.
     */
    public int[] eqBandCenters;
    public FileItem currentFolderEntry;
    public Long sleepTimerEnd;
    public boolean isLocked;
    public int marketDialogStatus;
    /**
     * Lower end of the band level range from the equalizer wrapper. initEqualizer sets the default
     * level of every band to the midpoint between this and eqMaxLevel.
     */
    public short eqMinLevel;
    public FileItem currentTrack;
    public boolean isFirstStart;
    public int inviteFriendsDialogStatus;
    public boolean rootFoldersScanned;
    public short eqMaxLevel;
    /**
     * Recently played files, newest first, mirrored from recentFilesDatabase. Shuffle lists drop
     * files found here through removeRecentFiles.
     */
    private LinkedList<File> recentFiles;
    public String seekButton1Config;
    public short[] eqDefaultLevels;
    public FileItem previousFolderEntry;
    /**
     * Next position in the cached shuffle list. getNextShuffleTrack reshuffles and restarts at 0
     * once this reaches the list size.
     */
    public int shuffleIndex;
    public String seekButton2Config;
    public EqualizerPreset currentPreset;
    public boolean isFolderView;
    /**
     * Folder the cached shuffle list was built for. getShuffleList reuses the list only for the
     * same folder and only while the list is non-empty.
     */
    private File cachedShuffleFolder;
    public String seekButton3Config;
    /**
     * Together with adProtectionTimestamp and adProtectionDuration, this forms a time window that
     * loadAdProtection restores. The timestamp is persisted in the "ad_prot" preferences under
     * "ts".
     */
    public boolean adProtectionActive;
    private List<File> cachedShuffleList;
    public String seekButton4Config;
    public long adProtectionTimestamp;
    public boolean coverChanged;
    public boolean adLoaded;
    public File importFile;
    public boolean adShowing;
    public File cachedFolder;
    public boolean eqEnabled;
    public LibraryLoadThread libraryLoadThread;
    public String lastSearch;
    public String lastTrackTitle;
    public String activePresetName;
    private RootScanThread rootScanThread;
    public boolean interstitialLoaded;
    public String lastTrackAlbum;
    public short[] customPreset1;
    public boolean libraryLoaded;
    public File searchFolder;
    public String lastTrackArtist;
    public short[] customPreset2;
    /**
     * Folder whose tracks feed shuffle mode 4; ShuffleScanThread scans it when it is set.
     */
    public FileItem shuffleFolderEntry;
    public String lastTrackPath;
    public short[] customPreset3;
    public String pendingFilePath;
    public String lastFolderPath;
    public short[] customPreset4;
    public boolean listScrolling;
    /**
     * Raw cover image data. getCoverBitmap decodes it on each call and drops it when decoding
     * throws an Error.
     */
    private byte[] coverBytes;
    public String lastPlaylistName;
    public boolean presetChanged;
    public boolean multiselectActive;
    public int scrollPosition;
    public String lastCoverPath;
    public int virtualizerValue;
    public FileItem selectionEntry;
    public long lastSavedPosition;
    public String lastErrorMessage;
    public boolean advancedEffectsEnabled;
    public long lastClickTime;
    public boolean hz432Enabled;
    /**
     * Set at the start of importPreferences and cleared only when the import fails. While it is
     * set, savePreferences writes nothing, so the in-memory values cannot overwrite the imported
     * ones in SharedPreferences.
     */
    private boolean preferencesImported;
    public boolean playerVisible;
    public boolean showSeekButtons;
    public boolean equalizerVisible;
    public boolean carModeVisible;
    /**
     * Global shuffle mode as getNextShuffleTrack uses it: 0 off, 1 the folder's own next file, 2
     * all tracks, 3 the current audio root, 4 the shuffleFolderEntry folder. Mode 4 is never
     * persisted; savePreferences writes it as 0.
     */
    public int shuffleMode;
    public boolean reverbActive;
    public boolean mediatekSeekWorkaround;
    public boolean settingsVisible;
    public int backlightSetting;
    public boolean effectsWarningShown;
    public boolean searchVisible;
    public boolean advancedEffectsWarningShown;
    public boolean queueVisible;
    public int sleepTimerSeconds;
    public int balance;
    public boolean gaplessPlayback;
    /**
     * Parent folder path of the current track with a trailing slash, set by setCurrentTrack, e.g.
     * "/storage/emulated/0/Music/" for a track in that folder.
     */
    public String currentTrackFolderPath = "";
    public boolean startupComplete = false;
    public int startupCount = 0;
    /**
     * Guards the handlers set in every send, add, remove and cancel method, so registering a
     * Handler cannot interleave with an iteration over the set.
     */
    private final Object handlerLock = new Object();
    /**
     * Guards audioRootsEntry.subfolderList during clear and add in reloadRootFolders, and during
     * the clone of an entry's subfolderList in FolderDetailsThread.
     */
    private final Object listLock = new Object();
    /**
     * deleteFolder looks at the current track only when this is non-zero; the constructor sets it
     * to 0.
     */
    public int playbackState = 0;
    public File rootDirectory = new File("/");
    public boolean pendingRefresh = false;
    public boolean pendingReload = false;
    public boolean pendingRescan = false;
    public boolean shareActive = false;
    public boolean deleteActive = false;
    public boolean renameActive = false;
    /**
     * -1 while no protection window is running. loadAdProtection sets it back to -1 when the
     * stored window has ended.
     */
    public long adProtectionStart = -1L;
    public long creationTime = System.currentTimeMillis();
    public boolean showSeekbar = true;
    public int fontSize = 18;
    public int sleepTimerMode = 0;
    /**
     * loadPreferences replaces it with the stored value, and maps an old handleAudioFocus value of
     * false to "ignore".
     */
    public String audioFocus = "pause";
    public boolean keepCpuRunning = true;
    /**
     * loadPreferences replaces it with the stored value, or with "next_folder" when none is
     * stored.
     */
    public String endOfFolderBehavior = "first";
    public String headphoneUnplugBehavior = "pause";
    public boolean useSystemLockscreenWidget = true;
    public boolean autoplayFolder = true;
    public boolean autoplayFile = true;
    public boolean autostartLastPlayedFile = false;
    public boolean useCustomAudioFolders = true;
    public boolean detectNewAudioRootFolders = true;
    /**
     * Absolute path strings of the audio root folders. loadPreferences reads them from the
     * numbered keys "audioRootFolder_0" upward, and savePreferences writes them back without gaps.
     */
    public ArrayList<String> audioRootFolders = new ArrayList<>();
    /**
     * Shuffle mode per audio root path, plus one entry under the favoritesView path for favorites.
     * getShuffleMode and setShuffleMode use it instead of shuffleMode when per-root saving is on.
     */
    public Map<String, Integer> shuffleModeByRootFolder = new HashMap<>();
    public List<String> customFolderList = null;
    // Root-folder editor and settings screen (RootFoldersActivity, PreferencesActivity)
    public boolean foldersChanged;
    public boolean isSystemDarkMode;
    public int adsMode;
    public static boolean showAdsOnExit;
    public String exportFileName;
    /**
     * Root paths the user removed. savePreferences writes them as "removedRootFolder_N" in set
     * iteration order, and loadPreferences reads them until the first empty value.
     */
    public Set<String> removedRootFolders = new HashSet<>();
    public String scanMode = "scan_at_startup";
    public String musicianMode = "off";
    public boolean globalPitchCorrectionEnabled = true;
    /**
     * Global values behind getPlaybackSpeed and getPreampFactor, used only when no per-root
     * settings apply. 1.0 is the default for both, here and in loadPreferences.
     */
    private float playbackSpeed = 1.0F;
    private float preampFactor = 1.0F;
    /**
     * 0 is the flat view and 1 the explorer view. savePreferences stores it as the string "flat"
     * or "explorer" under viewMode2.
     */
    public int viewMode = 1;
    /**
     * Length of the ad protection window in milliseconds: 1800000 is 30 minutes.
     */
    public int adProtectionDuration = 1800000;
    public String carModeTitleTextType = "changing";
    public String colorScheme = "light";
    public boolean darkFileIcon = true;
    public boolean startPlayerRemotely = true;
    public boolean forwardCoverImages = true;
    public boolean useSystemNotification = false;
    public boolean xiaomiSystemNotificationChecked = false;
    public boolean showSearchActionButton = true;
    public boolean showShareActionButton = true;
    public boolean showFavoriteActionButton = true;
    public boolean showMultiselectActionButton = false;
    public boolean showNotificationCloseButton = true;
    public boolean showNotificationIconOrCover = true;
    public boolean showNotificationTrack = true;
    public boolean showNotificationArtist = true;
    public boolean showNotificationAlbum = true;
    public boolean showNotificationPreviousTrackButton = true;
    public boolean showNotificationNextTrackButton = true;
    public boolean showNotificationSeekButtons = false;
    public boolean showNotificationFavoriteButton = false;
    public boolean showFavoritesInFolderList = true;
    public boolean showPlaylistsInFolderList = true;
    public boolean showAddRootFolderButton = true;
    public boolean showAddPlaylistButton = true;
    public String folderProgress = "save_and_show_dot";
    public boolean showDeleteMenuItem = true;
    /**
     * Stored by enum name under "listViewAdType" and read back with valueOf.
     */
    public ListViewAdType listViewAdType = ListViewAdType.UNSET;
    public String showCoverForTracks = "none";
    /**
     * Written under the key "isEuUser" even though it holds an int.
     */
    public int euUserStatus = 0;
    public int widgetTransparency = 25;
    public String locale = "system";
    /**
     * Decided in loadPreferences for users upgrading from versions 2 to 293. In the explorer view
     * it makes audio folder mode also depend on useCustomAudioFolders; see updateFolderModeFlags.
     */
    public boolean keepUseCustomFolderBug = false;
    public boolean resumeHomescreenShortcuts = true;
    public boolean disableMediaDatabaseCache = false;
    public int nomediaCheckMode;
    // a FolderLoaderThread is loading a folder, another waits for it; loadedFolder is the result
    public boolean loading;
    public boolean waitingForLoad;
    public FileItem loadedFolder;
    // the folder list's checked rows and its favourite icon (FolderAdapter2)
    public Set<Integer> selectedPositions = new HashSet<>();
    public boolean showFavorite;
    // when PlaybackProgressTask last prompted for ads, and whether a dialog holds the screen
    public Long lastPromptTime;
    public boolean isDialogOpen;
    /**
     * Consent status as the name of a ConsentStatus constant. loadPreferences uses UNKNOWN when
     * nothing is stored, replacing this NON_PERSONALIZED initial value.
     */
    public String savedConsentStatus = ConsentStatus.NON_PERSONALIZED.toString();
    /**
     * Makes initEqualizer run at most once per instance, even if loadPreferences is called again.
     */
    private boolean equalizerInitialized = false;
    /**
     * The sixteen seek button fields below are derived from seekButton1Config to seekButton4Config
     * by parseSeekButtonConfigs. loadPreferences rebuilds them from the config strings rather than
     * from their own saved keys.
     */
    public boolean seekButton1Forward = true;
    public boolean seekButton2Forward = true;
    public boolean seekButton3Forward = true;
    public boolean seekButton4Forward = true;
    public int seekButton1Value = 5;
    public int seekButton2Value = 5;
    public int seekButton3Value = 5;
    public int seekButton4Value = 5;
    public boolean seekButton1Seconds = true;
    public boolean seekButton2Seconds = true;
    public boolean seekButton3Seconds = true;
    public boolean seekButton4Seconds = true;
    /**
     * When an override is non-null, savePreferences writes it in place of the matching disable
     * flag, so the stored value can differ from the one in effect now.
     */
    public Boolean disablePlayingNowScreenOverride = null;
    public Boolean disableEqualizerScreenOverride = null;
    public Boolean disableCarSportsScreenOverride = null;
    public Boolean disableEqualizerOverride = null;
    /**
     * Cleared by stopBackgroundWork. FolderDetailsThread then returns, while FolderListThread and
     * ShuffleScanThread skip their scans.
     */
    public boolean backgroundWorkActive = true;
    /**
     * Last cover uri written by saveLastCoverUri, which skips the write when the same uri comes
     * again; "--" is only the initial value to compare against.
     */
    private String lastCoverUri = "--";
    private Context appContext;
    /**
     * Every UI Handler registered through addHandler; each message is sent to each of them. All
     * access goes through handlerLock.
     */
    private Set<Handler> handlers;
    public boolean isDonateVersion;
    public File externalStorageDirectory;
    /**
     * Primary external storage path, ending with a slash once the constructor has run, e.g.
     * "/storage/emulated/0/". It is also the replacement prefix for the legacy aliases.
     */
    public String externalStoragePath;
    /**
     * Time of the last play-time save; trackPlayTime writes totalPlayTime at most once per 60
     * seconds.
     */
    private long lastPlayTimeSave;
    private Map<File, FileItem> folderMap;
    /**
     * Every track file known to the library, filled through putFolderItem with addToAllTracks set.
     * Shuffle mode 2 shuffles this set through getShuffleList with the folder "/".
     */
    public Set<File> allTracks;
    /**
     * Last played folder per root folder. loadLastPlayedFolders restores it, and
     * saveLastPlayedFolder rewrites it in full whenever the mapping for the current root changes.
     */
    public Map<File, File> lastPlayedFolderByRootFolder;
    /**
     * Per-root effect settings keyed by the root's absolute path. The effect getters create a
     * default entry on first access for a root.
     */
    public Map<String, RootFolderSettings> rootFolderSettings;
    /**
     * Track files per folder. getShuffleList uses them for modes 3 and 4, and removeFromTrackCache
     * prunes them.
     */
    public Map<File, List<File>> tracksByFolder;
    /**
     * Child folder lists of the explorer view. startFolderListThread inserts an empty list first,
     * and refreshAllFolders clears the whole map.
     */
    Map<File, List<File>> childFoldersByFolder;
    /**
     * Entries of the audio root folders, looked up before folderMap when audio folder mode is on.
     */
    Map<File, FileItem> audioRootFolderEntries;
    /**
     * Entry of the grouped view. Its folders and subfolderList hold the audio roots, and
     * reloadRootFolders inserts favorites and playlists into it through folderScanner.
     */
    FileItem audioRootsEntry;
    /**
     * Files of the favorites playlist, kept for fast membership tests. isInFavorites and
     * putFolderItem read it, and addToPlaylist and removeFromPlaylist keep it in step with the
     * favorites entry.
     */
    Set<File> favoriteFiles;
    private FolderScanner folderScanner;
    public Set<Integer> notificationIds;
    private RecentFilesDatabase recentFilesDatabase;
    /**
     * Maps legacy storage prefixes to current ones. Filled in the constructor and read by the
     * three alias lookups used in MediaStore queries.
     */
    Map<String, String> storagePathAliases;
    public Stack<NavigationEntry> backStack;
    public Stack<NavigationEntry> forwardStack;
    public Set<String> recentSearches;
    /**
     * Work queue of FolderDetailsThread; queueFolderDetails adds each item at most once while it
     * is waiting.
     */
    public ConcurrentLinkedQueue<FileItem> folderDetailsQueue;
    /**
     * Parent folders of playlist tracks that had no entry yet. savePreferences persists them as
     * "foldersToBeScanned_N", and loadPreferences adds them back.
     */
    private Set<File> foldersToBeScanned;
    public AudioManager audioManager;
    /**
     * The current details worker. queueFolderDetails starts a new one once this one has ended
     * after its idle timeout.
     */
    FolderDetailsThread folderDetailsThread;

    /**
     * Builds the empty caches, the grouped-view entry, the storage aliases and the recent-file
     * list, then starts the first FolderDetailsThread. Runs once, from createInstance, with the
     * application context. Preferences are loaded only afterwards, so every setting field read
     * here still has its declared default.
     */
    private AppState(Context context) {
        appContext = context;
        handlers = new HashSet<>();
        Context ctx = appContext;
        // Both null checks come before the substring test. The donate edition is recognised by
        // "donate" anywhere in the package name, the same test isAdFree uses.
        if (ctx != null && ctx.getPackageName() != null && appContext.getPackageName().contains("donate")) {
            isDonateVersion = true;
        }
        // e.g. "/storage/emulated/0" becomes "/storage/emulated/0/". With the trailing slash, the
        // aliases below and the path prefix tests can join it directly with relative parts.
        if (externalStoragePath == null) {
            externalStorageDirectory = Environment.getExternalStorageDirectory();
            externalStoragePath = externalStorageDirectory.getAbsolutePath();
            if (!externalStoragePath.endsWith("/")) {
                externalStoragePath = externalStoragePath + "/";
            }
        }
        lastPlayTimeSave = System.currentTimeMillis();
        folderMap = new HashMap<>();
        allTracks = new HashSet<>();
        lastPlayedFolderByRootFolder = new HashMap<>();
        rootFolderSettings = new HashMap<>();
        tracksByFolder = new HashMap<>();
        childFoldersByFolder = new HashMap<>();
        audioRootFolderEntries = new HashMap<>();
        // The grouped-view entry is created with mode 1 and marked changed; it is registered in
        // folderMap under groupedView a few lines below.
        audioRootsEntry = new FileItem(FileItem.groupedView, 1, null, true);
        audioRootsEntry.showPlaylists = true;
        audioRootsEntry.changed = true;
        favoriteFiles = new HashSet<>();
        folderScanner = new FolderScanner(appContext, this);
        notificationIds = new HashSet<>();
        // The database must exist before initRecentFiles, which prunes it and copies its entries
        // into recentFiles.
        recentFilesDatabase = RecentFilesDatabase.getInstance(appContext.getApplicationContext());
        initRecentFiles();
        playbackState = 0;
        storagePathAliases = new HashMap<>();
        // Maps legacy storage prefixes to the path the MediaStore uses, each with a trailing slash
        // so the rest of the path keeps its separator. Prefix lookup iterates a HashMap, so when
        // several prefixes match, which one wins is not defined.
        storagePathAliases.put("/sdcard/", "/mnt/sdcard/");
        storagePathAliases.put("/mnt/sdcard/", externalStoragePath);
        storagePathAliases.put("/storage/emulated/legacy/", externalStoragePath);
        storagePathAliases.put("/storage/sdcard0/", externalStoragePath);
        folderMap.put(FileItem.groupedView, audioRootsEntry);
        backStack = new Stack<>();
        forwardStack = new Stack<>();
        recentSearches = new HashSet<>();
        folderDetailsQueue = new ConcurrentLinkedQueue<>();
        foldersToBeScanned = new HashSet<>();
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // Priority 2 is below the normal thread priority 5. The thread stops after 20 idle
        // seconds, and queueFolderDetails restarts it.
        folderDetailsThread = new FolderDetailsThread();
        folderDetailsThread.setPriority(2);
        folderDetailsThread.start();
    }

    /**
     * Deletes depth-first, so every directory is empty before its own delete() call. The first
     * file that cannot be deleted stops the walk with AppException, and whatever was
     * already deleted stays deleted.
     */
    private void deleteRecursively(File file) throws Exception {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File child : files) {
                deleteRecursively(child);
            }
        }
        if (!file.delete()) {
            throw new AppException("Failed to delete file: " + file);
        }
    }

    /**
     * Does nothing when no instance exists yet. The flag is never set back to true in this class.
     */
    public static void stopBackgroundWork() {
        AppState state = instance;
        if (state != null) {
            state.backgroundWorkActive = false;
        }
    }

    /**
     * Writes every int, float, string and boolean entry of the default SharedPreferences as
     * pretty-printed JSON, tagged with the app version. Entries of other types, such as long or
     * string-set values, are not written. Returns true once the JSON is written, unless the
     * cleanup in the finally block throws; then that block's false replaces the result.
     */
    public static boolean exportPreferences(Context context, final File file) {
        // Writing goes to a sibling temp file, e.g. "settings.json_temp" next to "settings.json",
        // so a failed write leaves an earlier export untouched.
        File tempFile = new File(file.getParentFile(), file.getName() + "_temp");
        BufferedWriter writer = null;
        boolean written = false;
        try {
            writer = new BufferedWriter(new FileWriter(tempFile));
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            // The version fields may still be null when no instance has loaded them yet.
            if (appVersionCode == null || appVersionName == null) {
                loadVersionInfo(context);
            }
            Map<String, ?> all = prefs.getAll();
            SettingsData settingsData = new SettingsData(appVersionCode, appVersionName);
            for (String key : all.keySet()) {
                Object value = all.get(key);
                if (value instanceof Integer) {
                    settingsData.integerValues.put(key, (Integer) value);
                    continue;
                }
                if (value instanceof Float) {
                    settingsData.floatValues.put(key, (Float) value);
                    continue;
                }
                if (value instanceof String) {
                    settingsData.stringValues.put(key, (String) value);
                    continue;
                }
                if (value instanceof Boolean) {
                    settingsData.booleanValues.put(key, (Boolean) value);
                }
            }
            writer.write(new GsonBuilder().setPrettyPrinting().create().toJson(settingsData));
            written = true;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
                // Only a complete export replaces the existing file. A media scan of the exported
                // file is started so that it becomes visible to other apps. The connection
                // disconnects itself once the scan of that path completes.
                if (written) {
                    tempFile.renameTo(file);
                }
                (mediaScannerConnection = new MediaScannerConnection(context.getApplicationContext(),
                        new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {
                        try {
                            AppState.mediaScannerConnection.scanFile(file.getAbsolutePath(), null);
                        } catch (Exception e) {}
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        try {
                            // Only the callback for the exported path disconnects; a scan result
                            // for any other path leaves the connection open.
                            if (path.equals(file.getAbsolutePath())) {
                                AppState.mediaScannerConnection.disconnect();
                            }
                        } catch (Exception e) {}
                    }
                })).connect();
            } catch (Exception e) {
                AppLog.e("MFP.AppState", "Exception while exporting preferences to file: " + file.getAbsolutePath(), e);
                return false;
            }
        }
    }

    // Volumes mounted under /storage/ with names like "1234-ABCD"
    private static List<File> findVolumeDirectories() {
        List<File> list = new ArrayList<>();
        File storage = new File("/storage/");
        if (storage.exists() && storage.isDirectory() && storage.canRead()) {
            File[] files = storage.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Only the length and the dash at index 4 are tested, so any nine-character
                    // directory name with a dash there is accepted.
                    if (file.isDirectory() && file.getName().length() == 9 && file.getName().charAt(4) == '-') {
                        list.add(file);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Shuffles the list in place and, for four or more entries, removes recently played files
     * through removeRecentFiles; e.g. a 10-track list loses up to 10/2+1 = 6 tracks that appear in
     * recentFiles. One-element lists are left untouched, and lists of two or three are only
     * shuffled. Exceptions are swallowed, leaving the list as far as it got.
     */
    private void shuffleAndTrim(List<File> list) {
        if (list != null) {
            try {
                if (list.size() != 1) {
                    try {
                        Collections.shuffle(list);
                    } catch (Exception e) {}
                    if (list.size() < 4) {
                        return;
                    }
                    removeRecentFiles(list);
                }
            } catch (Exception e) {}
        }
    }

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    /**
     * commit writes synchronously on the calling thread, and failures are ignored. The counter
     * lives in its own "play_time" file, so the clear() in savePreferences does not touch it.
     */
    private void saveTotalPlayTime() {
        Context context = appContext;
        if (context == null) {
            return;
        }
        try {
            context.getSharedPreferences("play_time", Context.MODE_PRIVATE).edit().putInt("totalPlayTime", totalPlayTime).commit();
        } catch (Exception e) {}
    }

    /**
     * Sends one copy of intent to each receiver the package manager resolves for it, each made
     * explicit with that receiver's package and class name. Explicit broadcasts reach
     * manifest-declared receivers of other apps, which newer Android versions no longer wake for
     * most implicit broadcasts. The first exception stops the loop, so later receivers are
     * skipped.
     */
    public static void broadcastToReceivers(Context context, Intent intent) {
        try {
            for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                Intent explicitIntent = new Intent(intent);
                ActivityInfo activityInfo = info.activityInfo;
                explicitIntent.setComponent(new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name));
                context.sendBroadcast(explicitIntent);
            }
        } catch (Exception e) {}
    }

    /**
     * On failure both static fields keep their previous values, possibly null.
     */
    private static void loadVersionInfo(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                if (packageInfo != null) {
                    appVersionCode = packageInfo.versionCode;
                    appVersionName = packageInfo.versionName;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Collects candidate storage root paths, each ending with "/", from five sources. These are
     * app external files dirs on secondary volumes, the SECONDARY_STORAGE variable, the fixed path
     * list, volume-named folders under /storage/ and removable volumes found through reflection.
     * The result is a HashSet with undefined iteration order, which matters for getStorageRootFor.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Set<String> getStorageDirectories(Context context) {
        Set<String> set = new HashSet<>();
        File[] externalFilesDirs = context.getExternalFilesDirs("external");
        for (File file : externalFilesDirs) {
            // getExternalFilesDirs returns null for unavailable volumes, and its primary entry
            // equals getExternalFilesDir, so only secondary volumes pass.
            if (file != null && !file.equals(context.getExternalFilesDir("external"))) {
                // The root is the part before "/Android/data", e.g.
                // "/storage/1A2B-3C4D/Android/data/<package>/files/external" gives
                // "/storage/1A2B-3C4D/".
                int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                if (index < 0) {
                    AppLog.warn("MFP.AppState", "Unexpected external file dir: " + file.getAbsolutePath());
                } else {
                    String path = file.getAbsolutePath().substring(0, index);
                    try {
                        // The canonical form resolves symbolic links; if that fails, the uncut
                        // string is kept.
                        path = new File(path).getCanonicalPath();
                    } catch (IOException e) {}
                    if (!path.endsWith("/")) {
                        path = path + "/";
                    }
                    set.add(path);
                }
            }
        }
        // The variable's value is used whole, with a slash appended when missing.
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        if (secondaryStorage != null) {
            set.add(!secondaryStorage.endsWith("/") ? secondaryStorage + "/" : secondaryStorage);
        }
        for (String path : knownExternalStoragePaths) {
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                if (!path.endsWith("/")) {
                    path = path + "/";
                }
                set.add(path);
            }
        }
        File storage = new File("/storage/");
        if (storage.exists() && storage.isDirectory() && storage.canRead()) {
            File[] files = storage.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Same volume-name test as in findVolumeDirectories, applied here while
                    // building path strings.
                    if (file.isDirectory() && file.getName().length() == 9 && file.getName().charAt(4) == '-') {
                        set.add(file.getAbsolutePath() + "/");
                    }
                }
            }
        }
        // Paths from reflection may lack the trailing slash, which is added here.
        List<String> removablePaths = getRemovableVolumePaths(context);
        if (removablePaths != null) {
            for (String path : removablePaths) {
                if (!path.endsWith("/")) {
                    path = path + "/";
                }
                set.add(path);
            }
        }
        return set;
    }

    /**
     * Below KitKat the result is always empty, so getStorageRootFor never finds a root there.
     */
    public static Set<String> getStorageDirectoriesCompat(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getStorageDirectories(context);
        }
        return new HashSet<>();
    }

    /**
     * Replaces recentFiles with an empty list first, so the list is never null afterwards. Entries
     * are copied from the database only when prune returns true, and any exception leaves the list
     * as far as it was loaded.
     */
    private void initRecentFiles() {
        recentFiles = new LinkedList<>();
        try {
            if (!recentFilesDatabase.prune()) {
                return;
            }
            recentFilesDatabase.loadInto(recentFiles);
        } catch (Exception e) {}
    }

    /**
     * Pre-KitKat counterpart of getStorageDirectories, returning File objects. It includes
     * SECONDARY_STORAGE only when that is a readable directory, plus the existing fixed paths and
     * the volume-named folders.
     */
    public static Set<File> getLegacyStorageDirectories(Context context) {
        Set<File> set = new HashSet<>();
        try {
            String secondaryStorage = System.getenv("SECONDARY_STORAGE");
            if (secondaryStorage != null) {
                File file = new File(secondaryStorage);
                if (file.isDirectory() && file.canRead()) {
                    set.add(file);
                }
            }
        } catch (Exception e) {}
        for (String path : knownExternalStoragePaths) {
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                set.add(file);
            }
        }
        for (File file : findVolumeDirectories()) {
            set.add(file);
        }
        return set;
    }

    /**
     * Formats as minutes and two-digit seconds with no hour part. e.g. 125000 ms gives 2 minutes
     * and (125000 - 120000) / 1000 = 5 seconds, "2:05", and 3725000 ms gives "62:05". Leftover
     * milliseconds are truncated.
     */
    public static String formatTime(int milliseconds) {
        int minutes = milliseconds / 60000;
        int seconds = (milliseconds - 60000 * minutes) / 1000;
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Creates the instance without starting a root-folder scan, or only registers handler with the
     * existing instance.
     */
    public static AppState getInstance(Context context, Handler handler) {
        return createInstance(context, handler, false);
    }

    /**
     * On the first call, builds the instance and runs the startup sequence on the calling thread;
     * later calls only register handler. scanRootFolders chooses between detecting roots in the
     * background and rebuilding the saved roots synchronously.
     */
    public static AppState createInstance(Context context, Handler handler, boolean scanRootFolders) {
        AppState state = instance;
        if (state == null) {
            (instance = new AppState(context.getApplicationContext())).addHandler(handler);
            // Must come first: the later steps read viewMode, audioRootFolders, shuffle settings
            // and playlistMigrationDone, and only this call fills them.
            instance.loadPreferences();
            instance.loadLastPlayedFolders();
            // Needs audioRootFolders from loadPreferences, since it creates one settings entry per
            // saved root.
            instance.loadRootFolderSettings();
            // May start LibraryLoadThread, so the library scan can run while the remaining steps
            // continue on this thread.
            instance.startLibraryLoad(false, false);
            // Runs before the playlist loads so that they read any files copied on API 29.
            instance.migratePlaylistsAndroid10();
            // Favorites are loaded before loadPlaylists; both fill folderMap and add track
            // placeholders.
            instance.loadFavoritesPlaylist();
            instance.loadPlaylists();
            // The RootScanThread branch detects roots in the background and keeps nothing of the
            // old grouped list. The other branch rebuilds the grouped entry from the saved roots
            // immediately, without detection.
            if (scanRootFolders) {
                instance.startRootScan(false, true, false);
            } else {
                instance.reloadRootFolders(false, false);
            }
            // These three calls only read private preference files and set fields.
            instance.loadOnlineConfig();
            instance.loadTotalPlayTime();
            instance.loadAdProtection();
        } else {
            state.addHandler(handler);
        }
        // Refreshed on every call, including calls that only add a handler.
        analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
        return instance;
    }

    /**
     * Union of all candidate roots as File objects, passed through
     * FolderScanner.dedupeDirectories. java.io.File drops a trailing slash, so
     * "/storage/1A2B-3C4D/" from getStorageDirectories and the same folder from
     * findVolumeDirectories become one set element.
     */
    public static Set<File> getStorageRoots(Context context) {
        Set<File> set = new HashSet<>();
        File externalStorage = Environment.getExternalStorageDirectory();
        if (externalStorage != null) {
            set.add(externalStorage);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Set<String> paths = getStorageDirectoriesCompat(context);
            if (paths != null) {
                for (String path : paths) {
                    set.add(new File(path));
                }
            }
            for (File file : findVolumeDirectories()) {
                set.add(file);
            }
        } else {
            Set<File> legacy = getLegacyStorageDirectories(context);
            if (legacy != null) {
                set.addAll(legacy);
            }
        }
        return FolderScanner.dedupeDirectories(set);
    }

    /**
     * True when the package manager knows the hard-coded package. An absent package throws
     * NameNotFoundException, which maps to false.
     */
    public static boolean isTunnelcraftInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("de.calbeto.tunnelcraft", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same test as the method above, for a second hard-coded package.
     */
    public static boolean isTurtleTrailsInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.scynolion.turtletrails", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** No ads when ads are disabled or in the donate edition (told by package name, as in the constructor). */
    public static boolean isAdFree(Context context) {
        return adsDisabled || context.getPackageName().contains("donate");
    }

    /**
     * Starts InterstitialFallbackActivity with type "tt" in two cases: the online flag is on and
     * the first package is missing, or the second package is missing. && binds tighter than ||.
     * Does nothing for a null context.
     */
    public static void showInterstitialFallback(Context context) {
        if (context == null) {
            return;
        }
        if (showTunnelcraftAds && !isTunnelcraftInstalled(context) || !isTurtleTrailsInstalled(context)) {
            Intent intent = new Intent(context, InterstitialFallbackActivity.class);
            intent.putExtra("type", "tt");
            context.startActivity(intent);
        }
    }

    /**
     * Restores the protection window from "ad_prot". A stored time in the future, or one older
     * than adProtectionDuration, resets everything to -1 and saves that; otherwise protection
     * stays active. e.g. a 10-minute-old timestamp is active with the 30-minute duration. The
     * stored default -1 gives a difference of now + 1 ms, far above the duration, so it is reset.
     */
    private void loadAdProtection() {
        Context context = appContext;
        if (context == null) {
            return;
        }
        if ((adProtectionTimestamp = context.getSharedPreferences("ad_prot", 0).getLong("ts", -1L)) > System.currentTimeMillis()) {
            adProtectionActive = false;
            adProtectionStart = -1L;
            adProtectionTimestamp = -1L;
            saveAdProtection();
        } else if (System.currentTimeMillis() - adProtectionTimestamp > adProtectionDuration) {
            adProtectionActive = false;
            adProtectionStart = -1L;
            adProtectionTimestamp = -1L;
            saveAdProtection();
        } else {
            adProtectionActive = true;
        }
    }

    /**
     * Defaults apply for keys never written; the values are written to "online_config" outside
     * this method.
     */
    private void loadOnlineConfig() {
        Context context = appContext;
        if (context == null) {
            return;
        }
        SharedPreferences onlineConfig = context.getSharedPreferences("online_config", Context.MODE_PRIVATE);
        appodealBannerPercentage = onlineConfig.getLong("appodeal_percentage_banner", 0L);
        appodealInterstitialPercentage = onlineConfig.getLong("appodeal_percentage_interstitial", 0L);
        showTunnelcraftAds = onlineConfig.getBoolean("show_tunnelcraft_ads", false);
        tunnelcraftFallbackBannerProbability = onlineConfig.getLong("tt_or_tc_fallback_banner_probability", 50L);
        tunnelcraftInterstitialPercentage = onlineConfig.getLong("show_tunnelcraft_interstitial_percentage", 0L);
        tunnelcraftInterstitialOnlyFallback = onlineConfig.getBoolean("tunnelcraft_insterstitial_only_fallback", true);
    }

    /**
     * Returns the replacement for the first alias prefix that path starts with, e.g.
     * "/mnt/sdcard/" for "/sdcard/Music"; null when none matches.
     */
    private String mapStorageAlias(String path) {
        for (String prefix : storagePathAliases.keySet()) {
            if (path.startsWith(prefix)) {
                return storagePathAliases.get(prefix);
            }
        }
        return null;
    }

    /**
     * Reads one .m3u file through PlaylistFiles and registers it. Tracks without an entry get a
     * placeholder track item, and their parent folder joins foldersToBeScanned. Favorites become
     * favoritesEntry under favoritesView; other playlists are appended to playlistFiles. For
     * non-favorites calls playlistFiles must already exist, which loadPlaylists ensures.
     */
    private void loadPlaylistFile(File file, boolean isFavorites) {
        if (file != null && !file.isDirectory() && file.canRead()
                && file.getAbsolutePath().toLowerCase().endsWith(".m3u")) {
            if (foldersToBeScanned == null) {
                foldersToBeScanned = new HashSet<>();
            }
            FileItem playlist = PlaylistFiles.loadPlaylist(file, appContext.getApplicationContext(), FolderScanner.safHelper);
            if (playlist != null) {
                List<File> files = playlist.files;
                if (files != null) {
                    for (File track : files) {
                        // Existing entries are left as they are; only unknown files get a mode-2
                        // placeholder keyed by the track file.
                        if (findFolderItem(track, false) == null) {
                            FileItem item = new FileItem(track, 2, track.getParentFile(), false);
                            foldersToBeScanned.add(item.parentFolder);
                            if (isFavorites) {
                                // Favorite tracks get isPlayable, the same flag that putFolderItem
                                // and addToPlaylist set for favorite files.
                                item.isPlayable = true;
                            }
                            folderMap.put(track, item);
                        }
                    }
                    if (isFavorites) {
                        List<File> favoriteTracks = playlist.files;
                        if (favoriteTracks != null) {
                            favoriteFiles.addAll(favoriteTracks);
                        }
                    }
                    playlist.updateInfo();
                    File lastFile = playlist.lastPlayedFile;
                    // A saved progress track that is no longer in the playlist clears the stored
                    // progress: last played file, position and progress flag.
                    if (lastFile != null) {
                        List<File> tracks = playlist.files;
                        if (tracks != null && !tracks.contains(lastFile)) {
                            playlist.lastPlayedFile = null;
                            playlist.lastPosition = 0;
                            playlist.hasProgress = Boolean.FALSE;
                        }
                    }
                    if (isFavorites) {
                        // Favorites are re-keyed under favoritesView with groupedView as parent,
                        // and marked as favorites rather than as a playlist. The display name and
                        // label come from string resources.
                        favoritesEntry = playlist;
                        playlist.folder = FileItem.favoritesView;
                        playlist.isPlaylist = false;
                        playlist.isFavorites = true;
                        playlist.displayName = appContext.getString(2131689635);
                        favoritesEntry.label = appContext.getString(2131689636);
                        FileItem favorites = favoritesEntry;
                        favorites.parentFolder = FileItem.groupedView;
                        folderMap.put(favorites.folder, playlist);
                    } else {
                        // Keyed by the playlist's own folder value, the same key that
                        // renamePlaylist and deletePlaylist later remove.
                        playlistFiles.add(playlist.folder);
                        folderMap.put(playlist.folder, playlist);
                    }
                    // Stored folder properties are loaded first, then the entry is queued for the
                    // details thread.
                    folderScanner.loadFolderProperties(playlist);
                    queueFolderDetails(playlist);
                }
            }
        }
    }

    /**
     * Returns the alias prefix itself rather than its replacement, e.g. "/sdcard/" for
     * "/sdcard/Music"; null when none matches.
     */
    private String findStorageAlias(String path) {
        for (String prefix : storagePathAliases.keySet()) {
            if (path.startsWith(prefix)) {
                return prefix;
            }
        }
        return null;
    }

    /**
     * Version code of any installed package; 0 when the package is missing or the lookup fails.
     */
    public static int getVersionCode(Context context, String packageName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo == null) {
                return 0;
            }
            return packageInfo.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads the counter from the separate "play_time" file; 0 when it was never saved.
     */
    private void loadTotalPlayTime() {
        Context context = appContext;
        if (context == null) {
            return;
        }
        totalPlayTime = context.getSharedPreferences("play_time", Context.MODE_PRIVATE).getInt("totalPlayTime", 0);
    }

    /**
     * Opens a throwaway MediaPlayer only to get an audio session, reads the band layout from an
     * equalizer on it, then releases both. Band centers are stored divided by 1000. Each default
     * level is the midpoint of the range, e.g. -1500 and 1500 give 0, -1200 and 1500 give 150. Any
     * exception turns equalizerSupported off for the whole process.
     */
    private void initEqualizer() {
        if (!equalizerSupported) {
            return;
        }
        try {
            MediaPlayer player = new MediaPlayer();
            EqualizerWrapper equalizer = new EqualizerWrapper(0, player.getAudioSessionId());
            // eqBandCount is assigned inside the array size expression, so the count and the array
            // length always agree.
            eqBandCenters = new int[eqBandCount = equalizer.getNumberOfBands()];
            eqMinLevel = equalizer.getBandLevelRange()[0];
            eqMaxLevel = equalizer.getBandLevelRange()[1];
            for (short band = 0; band < eqBandCount; band++) {
                int centerFrequency = equalizer.getCenterFrequency(band);
                eqBandCenters[band] = centerFrequency / 1000;
            }
            eqDefaultLevels = new short[eqBandCount];
            short middleLevel = (short) ((eqMaxLevel + eqMinLevel) / 2);
            for (short band = 0; band < eqBandCount; band++) {
                eqDefaultLevels[band] = middleLevel;
            }
            equalizer.release();
            player.release();
        } catch (Exception e) {
            equalizerSupported = false;
        }
    }

    /**
     * Rewrites the whole path, e.g. "/storage/sdcard0/Music" gives externalStoragePath + "Music",
     * such as "/storage/emulated/0/Music"; null when no alias prefix matches.
     */
    private String mapStoragePath(String path) {
        for (String prefix : storagePathAliases.keySet()) {
            if (path.startsWith(prefix)) {
                String rest = path.substring(prefix.length());
                return storagePathAliases.get(prefix) + rest;
            }
        }
        return null;
    }

    // Each config has the form "<direction>;<value>;<unit>", e.g. "-;5;p"
    private void parseSeekButtonConfigs() {
        String[] parts = seekButton1Config.split(";");
        // A config that does not split into exactly three parts leaves all fields of that button
        // unchanged. Any first part other than "-" means forward, any unit other than "p" means
        // seconds, and a non-numeric value keeps the previous number. e.g. "+;10;s" gives forward,
        // 10, seconds.
        if (parts.length == 3) {
            if (parts[0].equals("-")) {
                seekButton1Forward = false;
            } else {
                seekButton1Forward = true;
            }
            if (parts[2].equals("p")) {
                seekButton1Seconds = false;
            } else {
                seekButton1Seconds = true;
            }
            try {
                seekButton1Value = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {}
        }
        // Buttons 2 to 4 repeat the same rules on their own config strings.
        String[] parts2 = seekButton2Config.split(";");
        if (parts2.length == 3) {
            if (parts2[0].equals("-")) {
                seekButton2Forward = false;
            } else {
                seekButton2Forward = true;
            }
            if (parts2[2].equals("p")) {
                seekButton2Seconds = false;
            } else {
                seekButton2Seconds = true;
            }
            try {
                seekButton2Value = Integer.parseInt(parts2[1]);
            } catch (NumberFormatException e) {}
        }
        String[] parts3 = seekButton3Config.split(";");
        if (parts3.length == 3) {
            if (parts3[0].equals("-")) {
                seekButton3Forward = false;
            } else {
                seekButton3Forward = true;
            }
            if (parts3[2].equals("p")) {
                seekButton3Seconds = false;
            } else {
                seekButton3Seconds = true;
            }
            try {
                seekButton3Value = Integer.parseInt(parts3[1]);
            } catch (NumberFormatException e) {}
        }
        String[] parts4 = seekButton4Config.split(";");
        if (parts4.length == 3) {
            if (parts4[0].equals("-")) {
                seekButton4Forward = false;
            } else {
                seekButton4Forward = true;
            }
            if (parts4[2].equals("p")) {
                seekButton4Seconds = false;
            } else {
                seekButton4Seconds = true;
            }
            try {
                seekButton4Value = Integer.parseInt(parts4[1]);
            } catch (NumberFormatException e) {}
        }
    }

    /**
     * Copies playlists from the old shared folder into the app-specific folder returned by
     * getPlaylistsDirModern. It copies every file of the playlists folder, then
     * playlists.properties and the favorites file from the folder's parent.
     */
    private void migratePlaylistsAndroid10() {
        // Runs only on API 29 and only once. Every path sets playlistMigrationDone and saves it,
        // including the paths that copy nothing, except a failed copy: then the partial
        // playlists.properties, whose presence marks the migration as done, is removed and the
        // next start tries again.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && !playlistMigrationDone) {
            // The target is the app-specific playlists folder. Its parent holds
            // playlists.properties and the favorites file, the same layout as the source.
            File newPlaylistsDir = getPlaylistsDirModern(false);
            File targetProperties = new File(newPlaylistsDir.getParentFile(), "playlists.properties");
            if (targetProperties.exists()) {
                playlistMigrationDone = true;
                savePreferences();
                return;
            }
            Context context = appContext;
            File oldPlaylistsDir = null;
            // The first source candidate comes from cutting the app-specific external files path
            // at the app's package segment. e.g.
            // "/storage/emulated/0/Android/data/<package>/files" gives
            // ".../Android/data/MusicFolderPlayer/playlists". When that is not a readable
            // directory, the folder in the storage root is used.
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null
                    && externalFilesDir.getAbsolutePath().contains("/de.calbeto.musicfolderplayer")) {
                String path = externalFilesDir.getAbsolutePath();
                int index = path.indexOf("/de.calbeto.musicfolderplayer");
                oldPlaylistsDir = new File(path.substring(0, index), "MusicFolderPlayer/playlists");
            }
            if (oldPlaylistsDir == null || !oldPlaylistsDir.exists() || !oldPlaylistsDir.isDirectory()
                    || !oldPlaylistsDir.canRead()) {
                oldPlaylistsDir = new File(Environment.getExternalStorageDirectory(), "MusicFolderPlayer/playlists");
            }
            if (oldPlaylistsDir.exists() && oldPlaylistsDir.isDirectory()) {
                File[] files = oldPlaylistsDir.listFiles();
                if (files != null && files.length != 0) {
                    boolean copied = true;
                    for (File file : files) {
                        String name = file.getName();
                        // A directory counts as copied even though copyFile fails on it, so
                        // subfolders are skipped without failing the migration. One failed regular
                        // file makes copied false, but the loop still tries the rest.
                        copied &= copyFile(file, new File(newPlaylistsDir, name)) || file.isDirectory();
                    }
                    File sourceProperties = new File(oldPlaylistsDir.getParentFile(), "playlists.properties");
                    // Fails when any file failed, or when a source playlists.properties exists and
                    // cannot be copied. A missing source properties file on its own does not fail.
                    if (!copied || sourceProperties.exists() && !copyFile(sourceProperties, targetProperties)) {
                        targetProperties.delete();
                        return;
                    }
                    // An existing target favorites file is kept and never overwritten.
                    File targetFavorites = new File(newPlaylistsDir.getParentFile(), "mfp_favorites.m3u");
                    if (targetFavorites.exists()) {
                        playlistMigrationDone = true;
                        savePreferences();
                        return;
                    }
                    File sourceFavorites = new File(oldPlaylistsDir.getParentFile(), "mfp_favorites.m3u");
                    // When the shared favorites file name is absent, the edition-specific name is
                    // tried.
                    if (!sourceFavorites.exists()) {
                        if (isDonateVersion) {
                            sourceFavorites = new File(oldPlaylistsDir.getParentFile(), "mfp_favorites_full.m3u");
                        } else {
                            sourceFavorites = new File(oldPlaylistsDir.getParentFile(), "mfp_favorites_free.m3u");
                        }
                    }
                    if (sourceFavorites.exists() && !copyFile(sourceFavorites, targetFavorites)) {
                        targetFavorites.delete();
                        targetProperties.delete();
                        return;
                    }
                    playlistMigrationDone = true;
                    savePreferences();
                    return;
                }
                playlistMigrationDone = true;
                savePreferences();
                return;
            }
            playlistMigrationDone = true;
            savePreferences();
        }
    }

    /**
     * Appends ".json" unless present and places the file in the storage root, e.g. "backup"
     * becomes "<storage root>/backup.json".
     */
    public static File getExportFile(String name) {
        String fileName = !name.endsWith(".json") ? name + ".json" : name;
        return new File(Environment.getExternalStorageDirectory(), fileName);
    }

    /**
     * Returns false on any error. A failure part-way leaves a truncated target and can leave
     * either stream open.
     */
    private static boolean copyFile(File source, File target) {
        try {
            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(target);
            // Reads 1 KB at a time; read returns -1 at the end of the stream, which ends the loop.
            // A source that is a directory fails when opened and yields false.
            byte[] buffer = new byte[1024];
            while (true) {
                int read = in.read(buffer);
                if (read <= 0) {
                    break;
                }
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static AppState getInstanceOrNull() {
        return instance;
    }

    /**
     * Lists mounted removable volumes that exist as directories, using reflection on
     * StorageManager.getVolumeList and the StorageVolume methods getPath and isRemovable. Any
     * failed lookup or call ends in the caught exception and returns the paths found so far. Below
     * Lollipop the list is empty.
     */
    public static List<String> getRemovableVolumePaths(Context context) {
        List<String> list = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
                Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
                Method getPath = volumeClass.getMethod("getPath");
                Method isRemovable = volumeClass.getMethod("isRemovable");
                Object volumes = getVolumeList.invoke(storageManager);
                int length = Array.getLength(volumes);
                for (int i = 0; i < length; i++) {
                    Object volume = Array.get(volumes, i);
                    Boolean removable = (Boolean) isRemovable.invoke(volume);
                    if (removable != null && removable) {
                        String path = (String) getPath.invoke(volume);
                        File file = new File(path);
                        if (file.exists() && file.isDirectory()) {
                            list.add(path);
                        }
                    }
                }
            } catch (Exception e) {}
        }
        return list;
    }

    /**
     * Empties the "favorites_playback_state" file synchronously; the null checks only guard the
     * calls.
     */
    private void clearFavoritesPlaybackState() {
        SharedPreferences prefs = appContext.getSharedPreferences("favorites_playback_state", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.clear();
        editor.commit();
    }

    /**
     * True only with a non-zero mode, a context, the mode's package not installed, and a random
     * draw below the fallback banner probability field; with 50, draws 0 to 49 return true. A new
     * Random seeded from the clock is created on every call.
     */
    public static boolean shouldShowFallbackBanner(Context context) {
        int mode = fallbackAdMode;
        if (mode != 0 && context != null) {
            if (mode == 1 && isTurtleTrailsInstalled(context)) {
                return false;
            }
            if (mode == 2 && isTunnelcraftInstalled(context)) {
                return false;
            }
            if (new Random(System.currentTimeMillis()).nextInt(100) < tunnelcraftFallbackBannerProbability) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on its own thread and reports every outcome to the handlers as a HandlerMessage.
     * folderToDelete is set before any check, so a confirmation dialog can refer to it.
     */
    public void deleteFolder(final FileItem folderItem, final boolean confirmed, final PlayerService service) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Set before the null checks, so even a call with a null item records it.
                folderToDelete = folderItem;
                FolderScanner scanner = getFolderScanner();
                if (folderItem != null) {
                    File folder = folderItem.folder;
                    if (folder != null && scanner != null) {
                        try {
                            // Unless confirmed is set, a folder holding non-media files only
                            // triggers a confirmation message. A later call with confirmed true
                            // skips this check.
                            if (!confirmed && scanner.hasNonMediaFile(folder, 0)) {
                                sendMessage(HandlerMessage.CONFIRM_FOLDER_DELETION_WITH_NON_AUDIO_FILES);
                                return;
                            }
                        } catch (Exception e) {
                            sendMessage(HandlerMessage.FOLDER_DELETION_FAILED);
                            return;
                        }
                        // When playbackState is non-zero and the current track is the folder or
                        // lies inside it, playback stops first. The separator suffix keeps
                        // "/Music/A" from matching a track in "/Music/AB". The thread then sleeps
                        // two seconds before deleting.
                        if (playbackState != 0) {
                            FileItem track = currentTrack;
                            if (track != null) {
                                File trackFile = track.folder;
                                if (trackFile != null && service != null
                                        && (trackFile.getAbsolutePath().equals(folderItem.folder.getAbsolutePath())
                                        || trackFile.getAbsolutePath().startsWith(folderItem.folder.getAbsolutePath() + File.separator))) {
                                    service.stopPlayback();
                                    try {
                                        Thread.sleep(2000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    sendMessage(HandlerMessage.HIDE_BUTTON_PANELS);
                                }
                            }
                        }
                        try {
                            // Files already removed stay removed if a later file fails. The
                            // AppException from deleteRecursively starts the Storage Access
                            // Framework fallback below, on Lollipop and later.
                            deleteRecursively(folderItem.folder);
                            sendMessage(HandlerMessage.FOLDER_DELETION_SUCCESSFUL);
                        } catch (AppException deletionException) {
                            File failedFolder = folderItem.folder;
                            if (failedFolder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // Fall back to the Storage Access Framework
                                DocumentFile document = findDocumentFileForDelete(failedFolder);
                                if (document == null) {
                                    try {
                                        // When no document could be built directly from a tree
                                        // URI, the tree is walked element by element instead.
                                        document = findDocumentFile(folderItem.folder);
                                    } catch (Exception e) {
                                        sendMessage(HandlerMessage.FOLDER_DELETION_FAILED);
                                        return;
                                    }
                                }
                                // A false result from the document's delete is reported as a
                                // permission failure, and an exception as a plain failure.
                                if (document != null) {
                                    try {
                                        if (!document.delete()) {
                                            sendMessage(HandlerMessage.FOLDER_DELETION_FAILED_BECAUSE_OF_PERMISSIONS);
                                            return;
                                        }
                                        sendMessage(HandlerMessage.FOLDER_DELETION_SUCCESSFUL);
                                    } catch (Exception e) {
                                        AppLog.e("MFP.AppState",
                                                "Exception while deleting file/folder " + document.getUri().toString(), e);
                                        sendMessage(HandlerMessage.FOLDER_DELETION_FAILED);
                                        return;
                                    }
                                    try {
                                        // After a successful provider delete, the removed path is
                                        // handed to the media scanner, as after a direct delete
                                        // below.
                                        MediaScannerConnection.scanFile(appContext,
                                                new String[]{folderItem.folder.getAbsolutePath()}, null, null);
                                    } catch (Exception e) {}
                                    return;
                                }
                                sendMessage(HandlerMessage.FOLDER_DELETION_FAILED_BECAUSE_OF_PERMISSIONS);
                                return;
                            }
                            sendMessage(HandlerMessage.FOLDER_DELETION_FAILED);
                            return;
                        } catch (Exception e) {
                            sendMessage(HandlerMessage.FOLDER_DELETION_FAILED);
                            return;
                        }
                        try {
                            MediaScannerConnection.scanFile(appContext, new String[]{folderItem.folder.getAbsolutePath()}, null,
                                    null);
                        } catch (Exception e) {}
                    }
                }
            }
        }).start();
    }

    /**
     * Resolves the effective shuffle mode. Mode 4 always wins; next comes the favorites slot in
     * shuffleModeByRootFolder while favorites are shown; then the current root's mode when
     * per-root saving applies; otherwise the global mode. A root seen for the first time is stored
     * with 0. Global mode 3 falls back to 0 when no audio roots are available.
     */
    public int getShuffleMode() {
        int mode = shuffleMode;
        if (mode == 4) {
            return mode;
        }
        FileItem current = currentFolderEntry;
        if (current != null && current.isFavorites) {
            File favoritesView = FileItem.favoritesView;
            if (shuffleModeByRootFolder.containsKey(favoritesView.getAbsolutePath())) {
                return shuffleModeByRootFolder.get(favoritesView.getAbsolutePath()).intValue();
            }
        }
        if (saveShuffleModeOfAudioFolders && useCustomAudioFolders) {
            File root = currentRootFolder;
            if (root == null) {
                return shuffleMode;
            }
            if (shuffleModeByRootFolder.containsKey(root.getAbsolutePath())) {
                return shuffleModeByRootFolder.get(currentRootFolder.getAbsolutePath()).intValue();
            }
            // Side effect: the unseen root is stored with mode 0, which savePreferences then
            // writes as that root's shuffle mode.
            shuffleModeByRootFolder.put(currentRootFolder.getAbsolutePath(), 0);
            return 0;
        }
        // Mode 3 needs an audio root. Without custom roots, or with an empty root list, the global
        // mode itself is reset to 0.
        if (shuffleMode == 3) {
            if (useCustomAudioFolders) {
                ArrayList<String> roots = audioRootFolders;
                if (roots == null || roots.size() == 0) {
                    shuffleMode = 0;
                }
            } else {
                shuffleMode = 0;
            }
        }
        return shuffleMode;
    }

    /**
     * Renames through PlaylistFiles using pendingPlaylistName. Only on success is the entry moved
     * from its old key to playlist.folder as it is after the rename.
     */
    public void renamePlaylist(FileItem playlist) {
        File oldKey = playlist.folder;
        if (PlaylistFiles.renamePlaylist(playlist, playlistFiles, pendingPlaylistName, instance.getPlaylistsDir(false))) {
            folderMap.remove(oldKey);
            folderMap.put(playlist.folder, playlist);
        }
    }

    /**
     * Removes the playlist file through PlaylistFiles, then its key from playlistFiles and
     * folderMap, and notifies the handlers.
     */
    public void deletePlaylist(FileItem playlist) {
        PlaylistFiles.deletePlaylist(playlist, getPlaylistsDir(false));
        playlistFiles.remove(playlist.folder);
        folderMap.remove(playlist.folder);
        sendMessage(HandlerMessage.PLAYLIST_DELETION_SUCCESSFUL);
    }

    /**
     * Returns the cached shuffled list for folder when reshuffle is false and the folder matches.
     * Otherwise it copies the folder's tracks ("/" means all tracks), shuffles and trims the copy
     * with shuffleAndTrim, and caches it. The copy keeps the lists in tracksByFolder in their own
     * order. A folder with no cached tracks yields an empty list, which the cache never reuses.
     */
    public List<File> getShuffleList(File folder, boolean reshuffle) {
        if (folder == null) {
            return null;
        }
        if (!reshuffle) {
            List<File> cached = cachedShuffleList;
            if (cached != null && cached.size() > 0 && folder.equals(cachedShuffleFolder)) {
                return cachedShuffleList;
            }
        }
        List<File> list = new ArrayList<>();
        if (folder.equals(new File("/"))) {
            list.addAll(allTracks);
            cachedShuffleFolder = new File("/");
        } else if (tracksByFolder.get(folder) != null) {
            list = new ArrayList<>(tracksByFolder.get(folder));
            cachedShuffleFolder = folder;
        }
        shuffleAndTrim(list);
        cachedShuffleList = list;
        return list;
    }

    public FileItem getFolderForActivity(FileItem item, Activity activity) {
        // activity is not used; any non-track item is reloaded from disk, bypassing the cache.
        if (item != null && item.mode != 2) {
            return getOrCreateFolderItem(item.folder, true);
        }
        return null;
    }

    /**
     * Only finds an existing folder; createAppDirectory is the method that makes it.
     */
    public File getAppDirectory() {
        File directory = appDirectory;
        if (directory != null) {
            return directory;
        }
        File musicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        if (musicDirectory == null) {
            return null;
        }
        File appDir = new File(musicDirectory, ".MusicFolderPlayer");
        if (appDir.exists()) {
            appDirectory = appDir;
            return appDir;
        }
        return null;
    }

    /**
     * Reads the legacy single key "tree_root_uri" plus the numbered keys from "tree_root_uri_1"
     * upward, stopping at the first missing number or at 999. Returned as a set, so duplicates
     * collapse.
     */
    public Set<String> getTreeRootUris() {
        SharedPreferences prefs = appContext.getSharedPreferences("tree_root_uri_preferences", Context.MODE_PRIVATE);
        Set<String> set = new HashSet<>();
        if (prefs.contains("tree_root_uri")) {
            set.add(prefs.getString("tree_root_uri", ""));
        }
        for (int i = 1; i < 1000; i++) {
            String uri = prefs.getString("tree_root_uri_" + i, null);
            if (uri == null) {
                break;
            }
            set.add(uri);
        }
        return set;
    }

    /**
     * Re-sorts folder entries on a new thread. The current entry comes first, then the UI is told
     * to refresh; after that come the root entry, every audio root and every directory key of
     * folderMap. Any exception ends the pass silently.
     */
    public void refreshAllFolders() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Iterator<File> iterator = folderMap.keySet().iterator();
                    FileItem current = currentFolderEntry;
                    if (current != null) {
                        current.sortFolders(instance);
                    }
                    sendMessage(HandlerMessage.UPDATE_LIST_ENTITY_ADAPTER);
                    // Clearing childFoldersByFolder makes the explorer child lists rebuild on
                    // their next use, in getNextFolder or startFolderListThread.
                    Map<File, List<File>> childFolders = childFoldersByFolder;
                    if (childFolders != null) {
                        childFolders.clear();
                    }
                    FileItem root = rootFolderEntry;
                    if (root != null && currentFolderEntry != root) {
                        root.sortFolders(instance);
                    }
                    Map<File, FileItem> rootEntries = audioRootFolderEntries;
                    if (rootEntries != null) {
                        Iterator<File> rootIterator = rootEntries.keySet().iterator();
                        while (rootIterator.hasNext()) {
                            FileItem rootEntry = audioRootFolderEntries.get(rootIterator.next());
                            if (rootEntry != null) {
                                rootEntry.sortFolders(instance);
                            }
                        }
                    }
                    while (iterator.hasNext()) {
                        File file = iterator.next();
                        if (file != null && file.isDirectory()) {
                            FileItem item = folderMap.get(file);
                            if (item == null) {
                                continue;
                            }
                            item.sortFolders(instance);
                        }
                    }
                } catch (Exception e) {}
            }
        }).start();
    }

    /**
     * Finds the DocumentFile for file by walking down from each granted tree root along the path
     * relative to its storage root. e.g. "/storage/1A2B-3C4D/Music/Old" with storage root
     * "/storage/1A2B-3C4D/" gives "Music/Old" and the steps "Music" and "Old". Returns null when
     * no tree matches or on any error.
     */
    public DocumentFile findDocumentFile(File file) {
        String storageRoot;
        Iterator<String> iterator;
        try {
            storageRoot = getStorageRootFor(file);
            if (storageRoot == null) {
                return null;
            }
            Set<String> treeRoots = getTreeRootUris();
            if (treeRoots == null || treeRoots.size() == 0) {
                return null;
            }
            iterator = treeRoots.iterator();
        } catch (Exception e) {
            AppLog.e("MFP.AppState", "Exception while determining DocumentFile to be deleted.", e);
            return null;
        }
        try {
            while (iterator.hasNext()) {
                String treeRoot = iterator.next();
                String relativePath;
                try {
                    relativePath = file.getCanonicalPath().substring(storageRoot.length());
                } catch (Exception e) {
                    return null;
                }
                Uri uri = Uri.parse(treeRoot);
                if (uri == null) {
                    return null;
                }
                DocumentFile document = DocumentFile.fromTreeUri(appContext, uri);
                if (document == null) {
                    continue;
                }
                // A step that finds no child leaves document where it is, so found only requires
                // the last name to match. The URI suffix check below is what rejects a match on
                // the wrong path.
                String[] pathElements = relativePath.split("\\/");
                boolean found = false;
                for (int i = 0; i < pathElements.length; i++) {
                    DocumentFile child = document.findFile(pathElements[i]);
                    if (child != null) {
                        document = child;
                        if (i == pathElements.length - 1) {
                            found = true;
                        }
                    }
                }
                if (found) {
                    try {
                        // URLEncoder writes "/" as %2F and a space as "+". The "+" is turned into
                        // %20, and "(", ")" and "~" are turned back into plain characters to match
                        // the document URI's encoding, e.g. "Music/My Songs" becomes
                        // "Music%2FMy%20Songs".
                        String encodedPath = URLEncoder.encode(relativePath, "utf-8").replaceAll("\\+", "%20")
                                .replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
                        if (document.getUri() != null && document.getUri().toString().endsWith(encodedPath)) {
                            return document;
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        } catch (Exception e) {
            AppLog.e("MFP.AppState", "Exception while determining DocumentFile to be deleted.", e);
            return null;
        }
    }

    /**
     * commit writes synchronously; any failure is ignored.
     */
    public void saveAdProtection() {
        try {
            appContext.getSharedPreferences("ad_prot", 0).edit().putLong("ts", adProtectionTimestamp).commit();
        } catch (Exception e) {}
    }

    /**
     * Fills id, title, artist, album and duration of a folder's direct tracks from one MediaStore
     * query, and returns whether any row matched. Does nothing for a folder without files. When no
     * row matched and the first file lies under a legacy prefix, it retries once in alias mode;
     * the retry passes true, so it cannot recurse again.
     */
    public boolean loadTracksFromMediaStore(FileItem folder, boolean useStorageAlias) {
        int trackCount = 0;
        if (folder == null) {
            return false;
        }
        List<File> files = folder.files;
        if (files == null || files.size() == 0) {
            return false;
        }
        try {
            String[] projection = {"_data", "title", "album", "artist", "duration", "_size", "_id"};
            String path = folder.folder.getAbsolutePath();
            String aliasPrefix;
            String mappedPrefix;
            // In alias mode the folder path is rewritten to the path the MediaStore records, and
            // each returned _data is mapped back to the alias prefix so it matches the keys in
            // folderMap. For example, the path "/sdcard/Music" is queried as "/mnt/sdcard/" +
            // "Music".
            if (useStorageAlias) {
                aliasPrefix = findStorageAlias(path);
                mappedPrefix = mapStorageAlias(path);
                path = mapStoragePath(path);
            } else {
                mappedPrefix = null;
                aliasPrefix = null;
            }
            if (path == null) {
                return false;
            }
            // Only tracks directly inside the folder, not in its subfolders
            String[] selectionArgs = {path + "/%", path + "/%/%"};
            Cursor cursor = null;
            try {
                // e.g. "/storage/emulated/0/Music" selects paths matching ".../Music/%" but not
                // ".../Music/%/%", so "Music/a.mp3" is returned and "Music/Live/b.mp3" is not.
                cursor = appContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                        "_data LIKE ? and _data NOT LIKE ?", selectionArgs, null);
                if (cursor == null) {
                    return false;
                }
                int dataIndex = cursor.getColumnIndexOrThrow("_data");
                int titleIndex = cursor.getColumnIndexOrThrow("title");
                int albumIndex = cursor.getColumnIndexOrThrow("album");
                int artistIndex = cursor.getColumnIndexOrThrow("artist");
                int durationIndex = cursor.getColumnIndexOrThrow("duration");
                int idIndex = cursor.getColumnIndexOrThrow("_id");
                if (cursor.moveToFirst()) {
                    while (true) {
                        String data = cursor.getString(dataIndex);
                        if (useStorageAlias) {
                            // Maps the stored path back to the alias form, e.g.
                            // "/mnt/sdcard/Music/a.mp3" back to "/sdcard/Music/a.mp3".
                            data = data.replace(mappedPrefix, aliasPrefix);
                        }
                        File file = new File(data);
                        FileItem track = folderMap.get(file);
                        if (track == null) {
                            // A track without an entry gets a new one, which is filled and
                            // announced but not stored in folderMap.
                            track = new FileItem(file, 2, file.getParentFile(), true);
                        }
                        track.setMetadata(cursor.getInt(idIndex), cursor.getString(titleIndex),
                                cursor.getString(artistIndex), cursor.getString(albumIndex),
                                cursor.getInt(durationIndex));
                        track.hasMetadata = true;
                        // Each row sends its own TRACK_DETAILS_SCAN_FINISHED carrying the filled
                        // item.
                        sendMessageWithObject(HandlerMessage.TRACK_DETAILS_SCAN_FINISHED, track);
                        trackCount++;
                        if (instance.folderMap.containsKey(file)) {
                            // For a track entry already in folderMap, putFolderItem returns early,
                            // so what stays is the change setMetadata made on that same object.
                            instance.putFolderItem(file, track, true);
                        }
                        if (cursor.isClosed()) {
                            break;
                        }
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor.deactivate();
                }
            }
        } catch (Exception e) {}
        // Set even when the query failed or returned nothing.
        folder.hasMetadata = true;
        if (!useStorageAlias && trackCount == 0 && folder.files.size() > 0
                && (folder.files.get(0).getAbsolutePath().startsWith("/sdcard/")
                || folder.files.get(0).getAbsolutePath().startsWith("/mnt/sdcard/")
                || folder.files.get(0).getAbsolutePath().startsWith("/storage/emulated/legacy/")
                || folder.files.get(0).getAbsolutePath().startsWith("/storage/sdcard0/"))) {
            return loadTracksFromMediaStore(folder, true);
        }
        return trackCount > 0;
    }

    /**
     * Writes with apply, which stores asynchronously; the in-memory lastCoverUri skips repeated
     * writes of the same uri.
     */
    public void saveLastCoverUri(String uri) {
        if (uri != null && !uri.equals(lastCoverUri)) {
            try {
                lastCoverUri = uri;
                SharedPreferences.Editor editor = appContext.getSharedPreferences("last_played_song_info", Context.MODE_PRIVATE).edit();
                editor.putString("last_played_track_cover_uri", uri);
                editor.apply();
            } catch (Exception e) {}
        }
    }

    /**
     * Saves the current track's details and position to "last_played_song_info", then records
     * folder as the last played folder of the current root. The track details are skipped when the
     * track has no metadata and is already the saved file, so a later call without metadata leaves
     * the stored titles alone.
     */
    public void saveLastPlayedFolder(File folder, PlayerService service) {
        if (currentTrack != null) {
            SharedPreferences prefs = appContext.getSharedPreferences("last_played_song_info", Context.MODE_PRIVATE);
            boolean hasMetadata = currentTrack.hasMetadata;
            boolean changed = true;
            if (!hasMetadata && prefs.contains("last_played_track_file")
                    && prefs.getString("last_played_track_file", "").equals(currentTrack.folder.getAbsolutePath())) {
                changed = false;
            }
            // An invalid folder returns before either the track details or the root mapping is
            // written.
            if (folder == null || lastPlayedFolderByRootFolder == null || !folder.isDirectory()) {
                return;
            }
            if (changed) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last_played_track_title", currentTrack.title);
                editor.putString("last_played_track_album", currentTrack.album);
                editor.putString("last_played_track_artist", currentTrack.artist);
                editor.putInt("last_played_track_duration", currentTrack.durationMs);
                editor.putBoolean("last_played_track_is_from_favorites", playingFromFavorites);
                editor.putString("last_played_track_title", currentTrack.title);
                boolean fromPlaylist = playingFromPlaylist;
                FileItem playlist;
                // Playing from a playlist overrides favorites: the favorites flag is stored as
                // false and the playlist path is kept.
                if (fromPlaylist && (playlist = currentPlaylist) != null && playlist.folder != null) {
                    editor.putBoolean("last_played_track_is_from_playlist", fromPlaylist);
                    editor.putString("last_played_playlist", currentPlaylist.folder.toString());
                    editor.putBoolean("last_played_track_is_from_favorites", false);
                } else {
                    editor.putBoolean("last_played_track_is_from_playlist", false);
                    editor.remove("last_played_playlist");
                }
                File trackFile = currentTrack.folder;
                if (trackFile != null) {
                    editor.putString("last_played_track_file", trackFile.getAbsolutePath());
                }
                editor.apply();
                // apply updates the in-memory preferences at once, so saveLastPlayedPosition
                // already sees the new track file and stores the position.
                saveLastPlayedPosition(service);
            }
        }
        File root = currentRootFolder;
        if (root == null) {
            return;
        }
        // Nothing is written when the root's mapping already equals folder. Otherwise every
        // mapping is rewritten and committed synchronously.
        if (lastPlayedFolderByRootFolder.containsKey(root)
                && lastPlayedFolderByRootFolder.get(currentRootFolder).equals(folder)) {
            return;
        }
        lastPlayedFolderByRootFolder.put(currentRootFolder, folder);
        SharedPreferences.Editor editor = appContext.getSharedPreferences("last_played_folder_by_root_folder", Context.MODE_PRIVATE).edit();
        for (File rootFolder : lastPlayedFolderByRootFolder.keySet()) {
            File lastFolder = lastPlayedFolderByRootFolder.get(rootFolder);
            if (rootFolder != null && lastFolder != null) {
                editor.putString(rootFolder.getAbsolutePath(), lastFolder.toString());
            }
        }
        editor.commit();
    }

    /**
     * Returns the current root's 432 Hz setting when custom roots are in use, a root is current
     * and roots exist, creating a default settings entry on first access. Otherwise returns the
     * global flag. Always false below Jelly Bean.
     */
    public boolean is432HzEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return false;
        }
        if (useCustomAudioFolders && currentRootFolder != null) {
            ArrayList<String> roots = audioRootFolders;
            if (roots != null && roots.size() != 0) {
                RootFolderSettings settings = rootFolderSettings.get(currentRootFolder.getAbsolutePath());
                if (settings == null) {
                    settings = new RootFolderSettings();
                    rootFolderSettings.put(currentRootFolder.getAbsolutePath(), settings);
                }
                return settings.hz432ModeEnabled;
            }
        }
        return hz432Enabled;
    }

    public void createPlaylistFromImport(String name) {
        if (pendingPlaylistImport == null) {
            return;
        }
        File file = new File("playlist://" + name);
        FileItem playlist = new FileItem(file, 3, FileItem.playlistsView, true);
        playlist.changed = true;
        playlist.isPlaylist = true;
        playlist.playlistName = name;
        List<File> tracks = pendingPlaylistImport.first;
        playlist.files = tracks;
        if (tracks == null) {
            return;
        }
        for (File track : tracks) {
            if (findFolderItem(track, false) == null) {
                FileItem item = new FileItem(track, 2, track.getParentFile(), false);
                folderMap.put(track, item);
            }
        }
        playlist.updateInfo();
        playlistFiles.add(0, playlist.folder);
        folderMap.put(playlist.folder, playlist);
        PlaylistFiles.savePlaylist(playlist, getPlaylistsDir(false));
        PlaylistFiles.writeFileList(playlistFiles, new File(instance.getPlaylistsDir(false).getParentFile(), "playlists.properties"));
        queueFolderDetails(playlist);
        sendMessage(HandlerMessage.PLAYLIST_IMPORT_FINISHED);
        FileItem current = instance.currentFolderEntry;
        if (current != null && current.isPlaylists) {
            sendMessage(HandlerMessage.REFRESH_LIST_VIEW_ADAPTER);
        }
    }

    /**
     * Stores the player's position only for the track already saved as last played; see
     * saveLastPlayedFolder. A null service, track or position writes nothing.
     */
    public void saveLastPlayedPosition(PlayerService service) {
        if (service == null || currentTrack == null || currentTrack.folder == null) {
            return;
        }
        Integer position = service.getCurrentPosition();
        if (position == null) {
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences("last_played_song_info", Context.MODE_PRIVATE);
        // The position is written only when the saved track file is the current track.
        if (prefs.contains("last_played_track_file")
                && prefs.getString("last_played_track_file", "").equals(currentTrack.folder.getAbsolutePath())) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("last_played_track_position", position);
            editor.apply();
        }
    }

    /**
     * Per-root advanced effects flag, resolved the same way as is432HzEnabled; false below Jelly
     * Bean.
     */
    public boolean isAdvancedEffectsEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return false;
        }
        if (useCustomAudioFolders && currentRootFolder != null) {
            ArrayList<String> roots = audioRootFolders;
            if (roots != null && roots.size() != 0) {
                RootFolderSettings settings = rootFolderSettings.get(currentRootFolder.getAbsolutePath());
                if (settings == null) {
                    settings = new RootFolderSettings();
                    rootFolderSettings.put(currentRootFolder.getAbsolutePath(), settings);
                }
                return settings.advancedEffectsEnabled;
            }
        }
        return advancedEffectsEnabled;
    }

    /**
     * Reads a playlist file and either creates the playlist at once or, when the name is taken,
     * stores the name in pendingPlaylistName and asks the UI for another. The name is the file
     * name without ".m3u" or ".m3u8", e.g. "Road Trip.m3u8" gives "Road Trip"; the suffix test is
     * case-sensitive. An empty list only reports the import as finished.
     */
    public void importPlaylistFile(File file) {
        if (file != null && file.canRead() && file.isFile()) {
            Pair<List<File>, Integer> pair = PlaylistFiles.readPlaylist(file);
            pendingPlaylistImport = pair;
            if (pair != null) {
                List<File> tracks = pair.first;
                if (tracks != null && pair.second != null) {
                    if (tracks.size() == 0) {
                        sendMessage(HandlerMessage.PLAYLIST_IMPORT_FINISHED);
                        return;
                    }
                    String name = file.getName();
                    if (name.endsWith(".m3u")) {
                        name = name.substring(0, name.length() - 4);
                    } else if (name.endsWith(".m3u8")) {
                        name = name.substring(0, name.length() - 5);
                    }
                    // e.g. a file named just ".m3u" leaves an empty name, which is replaced by
                    // "playlist".
                    if (name.length() == 0) {
                        name = "playlist";
                    }
                    // pendingPlaylistImport stays set, so createPlaylistFromImport can run later
                    // with another name.
                    if (instance.playlistFiles.contains(new File("playlist://" + name))) {
                        pendingPlaylistName = name;
                        sendMessage(HandlerMessage.PLAYLIST_IMPORT_NAME_ALREADY_EXISTS);
                        return;
                    }
                    createPlaylistFromImport(name);
                }
            }
        }
    }

    /**
     * Rewrites the default SharedPreferences from the in-memory fields and commits synchronously.
     */
    public void savePreferences() {
        // Skipped after an import so that the imported values are kept.
        if (preferencesImported) {
            AppLog.debug("MFP.AppState", "savePreferences called: ");
            return;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        // When the edit is committed, clear takes effect before all the puts. So every key not
        // written below is dropped, including the legacy keys loadPreferences migrates from.
        // Separate preference files are not affected.
        editor.clear();
        editor.putInt("fontSize", fontSize);
        editor.putBoolean("showSeekbar", showSeekbar);
        editor.putBoolean("showSeekButtons", showSeekButtons);
        editor.putInt("backlightSetting", backlightSetting);
        // No folder for mode 4 is written here, so mode 4 is stored as 0.
        int mode = shuffleMode;
        if (mode == 4) {
            editor.putInt("shuffleSetting", 0);
        } else {
            editor.putInt("shuffleSetting", mode);
        }
        editor.putInt("sleepTimerMode", sleepTimerMode);
        editor.putInt("sleepTimerSeconds", sleepTimerSeconds);
        editor.putBoolean("backButtonExits", backButtonExits);
        editor.putBoolean("resumeAfterCall", resumeAfterCall);
        editor.putBoolean("resumeAfterHeadsetPlug", resumeAfterHeadsetPlug);
        editor.putBoolean("resumeAfterBluetoothConnect", resumeAfterBluetoothConnect);
        editor.putString("audioFocus", audioFocus);
        editor.putBoolean("keepCpuRunning", keepCpuRunning);
        editor.putString("endOfFolderBehavior", endOfFolderBehavior);
        editor.putString("headphoneUnplugBehavior", headphoneUnplugBehavior);
        editor.putInt("folderSorting", folderSorting);
        editor.putBoolean("reverseFolderSorting", reverseFolderSorting);
        editor.putInt("fileSorting", fileSorting);
        editor.putBoolean("reverseFileSorting", reverseFileSorting);
        editor.putBoolean("hideTrackDetails", hideTrackDetails);
        editor.putBoolean("hideFolderDetails", hideFolderDetails);
        editor.putBoolean("useSystemLockscreenWidget", useSystemLockscreenWidget);
        editor.putBoolean("autoplayFolder", autoplayFolder);
        editor.putBoolean("autoplayFile", autoplayFile);
        editor.putBoolean("autostartLastPlayedFile", autostartLastPlayedFile);
        editor.putBoolean("useCustomAudioFolders", useCustomAudioFolders);
        editor.putBoolean("detectNewAudioRootFolders", detectNewAudioRootFolders);
        editor.putInt("marketDialogStatus", marketDialogStatus);
        editor.putInt("inviteFriendsDialogStatus", inviteFriendsDialogStatus);
        editor.remove("seekButtonSeconds");
        editor.remove("seekButtonPercentage");
        editor.putString("seekButton1", seekButton1Config);
        editor.putString("seekButton2", seekButton2Config);
        editor.putString("seekButton3", seekButton3Config);
        editor.putString("seekButton4", seekButton4Config);
        editor.putBoolean("eqEnabled", eqEnabled);
        editor.putInt("virtualizerValue", virtualizerValue);
        editor.putBoolean("globalAdvancedEffectsEnabled", advancedEffectsEnabled);
        editor.putBoolean("global432HzEffectEnabled", hz432Enabled);
        editor.putBoolean("globalPitchCorrectionEnabled", globalPitchCorrectionEnabled);
        editor.putFloat("globalPlaybackSpeed", playbackSpeed);
        editor.putFloat("globalPreampFactor", preampFactor);
        editor.putString("activePresetName", activePresetName);
        editor.putString("musicianMode2", musicianMode);
        editor.putBoolean("reverbActive", reverbActive);
        editor.putBoolean("effectsWarningShown", effectsWarningShown);
        editor.putBoolean("advancedEffectsWarningShown", advancedEffectsWarningShown);
        editor.putInt("balance", balance);
        editor.putBoolean("disableViewPagerSwipeGesture", disableViewPagerSwipeGesture);
        editor.putBoolean("showCoverInCarControls", showCoverInCarControls);
        // loadPreferences maps "flat" back to 0 and anything else to 1.
        editor.putString("viewMode2", viewMode == 0 ? "flat" : "explorer");
        String startupFolder = folderToBeShownAfterStartup;
        editor.putString("folderToBeShownAfterStartup", startupFolder == null ? "" : startupFolder);
        editor.putInt("folderToBeShownAfterStartupScrollIndex", startupFolderScrollIndex);
        editor.putBoolean("groupByAudioFolders", groupByAudioFolders);
        editor.putBoolean("saveShuffleModeOfAudioFolders", saveShuffleModeOfAudioFolders);
        editor.putBoolean("emulateAndroidPlayerBroadcasts", emulateAndroidPlayerBroadcasts);
        editor.putBoolean("alwaysShowFilenamesInWidgets", alwaysShowFilenamesInWidgets);
        editor.putBoolean("autoSwitchToCarSportsModeWired", autoSwitchToCarSportsModeWired);
        editor.putBoolean("autoSwitchToCarSportsModeBluetooth", autoSwitchToCarSportsModeBluetooth);
        editor.putBoolean("autoSwitchToCarSportsModeAtStartup", autoSwitchToCarSportsModeAtStartup);
        editor.putBoolean("showExitAdsUser", showExitAdsUser);
        editor.putBoolean("isVersion51Upgrade", isVersion51Upgrade);
        editor.putString("carModeTitleTextType", carModeTitleTextType);
        editor.putBoolean("allowVolumeGesture", allowVolumeGesture);
        editor.putBoolean("allowBalanceGesture", allowBalanceGesture);
        editor.putString("retraceTime", retraceTime);
        editor.putBoolean("extractCoversFromAudioFiles", extractCoversFromAudioFiles);
        editor.putBoolean("interstitialsActive", interstitialsActive);
        editor.putBoolean("onlyPaused", onlyPausedInterstitials);
        editor.putBoolean("extractCoversFromAudioFiles", extractCoversFromAudioFiles);
        editor.putString("colorScheme", colorScheme);
        editor.putBoolean("preferFolderImageCarMode", preferFolderImageCarMode);
        editor.putBoolean("multipleLines", multipleLines);
        editor.putBoolean("compactList", compactList);
        editor.putBoolean("darkFileIcon", darkFileIcon);
        editor.putBoolean("startPlayerRemotely", startPlayerRemotely);
        editor.putBoolean("forwardCoverImages", forwardCoverImages);
        editor.putBoolean("rootFoldersScanned", rootFoldersScanned);
        editor.putBoolean("useSystemNotification", useSystemNotification);
        editor.putBoolean("xiaomiSystemNotificationChecked", xiaomiSystemNotificationChecked);
        editor.putBoolean("showSearchActionButton", showSearchActionButton);
        editor.putBoolean("showShareActionButton", showShareActionButton);
        editor.putBoolean("showFavoriteActionButton", showFavoriteActionButton);
        editor.putBoolean("showMultiselectActionButton", showMultiselectActionButton);
        editor.putBoolean("showNotificationCloseButton", showNotificationCloseButton);
        editor.putBoolean("showNotificationIconOrCover", showNotificationIconOrCover);
        editor.putBoolean("showNotificationTrack", showNotificationTrack);
        editor.putBoolean("showNotificationArtist", showNotificationArtist);
        editor.putBoolean("showNotificationAlbum", showNotificationAlbum);
        editor.putBoolean("showNotificationPreviousTrackButton", showNotificationPreviousTrackButton);
        editor.putBoolean("showNotificationNextTrackButton", showNotificationNextTrackButton);
        editor.putBoolean("showNotificationSeekButtons", showNotificationSeekButtons);
        editor.putBoolean("showNotificationFavoriteButton", showNotificationFavoriteButton);
        editor.putBoolean("showFavoritesInFolderList", showFavoritesInFolderList);
        editor.putBoolean("showPlaylistsInFolderList", showPlaylistsInFolderList);
        editor.putBoolean("showAddRootFolderButton", showAddRootFolderButton);
        editor.putBoolean("showAddPlaylistButton", showAddPlaylistButton);
        editor.putBoolean("mediatekSeekWorkaround", mediatekSeekWorkaround);
        editor.putString("folderProgress", folderProgress);
        editor.putBoolean("showDeleteMenuItem", showDeleteMenuItem);
        editor.putBoolean("gaplessPlayback", gaplessPlayback);
        editor.putBoolean("markFavoritesInListView", markFavoritesInListView);
        editor.putBoolean("saveRepeatMode", saveRepeatMode);
        // The repeat state is stored only when saving it is enabled; otherwise false is stored.
        editor.putBoolean("repeatMode", saveRepeatMode ? repeatMode : false);
        editor.putBoolean("showLastPlayedFolderAfterStartup", showLastPlayedFolderAfterStartup);
        editor.putBoolean("hideFileExtension", hideFileExtension);
        editor.putString("listViewAdType", listViewAdType.toString());
        editor.putString("showCoverForTracks", showCoverForTracks);
        editor.putBoolean("crashreportsDisabled", crashreportsDisabled);
        editor.putBoolean("isGdprInitialized", gdprInitialized);
        editor.putInt("isEuUser", euUserStatus);
        editor.putBoolean("releaseMediaPlayer", releaseMediaPlayer);
        editor.putBoolean("useInternalDecoders", useInternalDecoders);
        editor.putInt("widgetTransparency", widgetTransparency);
        editor.putString("locale", locale);
        editor.putBoolean("keepUseCustomFolderBug", keepUseCustomFolderBug);
        editor.putBoolean("resumeHomescreenShortcuts", resumeHomescreenShortcuts);
        editor.putBoolean("disableMediaDatabaseCache", disableMediaDatabaseCache);
        editor.putBoolean("playlistMigrationAndroid10Done", playlistMigrationDone);
        editor.putString("savedConsentStatus", savedConsentStatus);
        if (isDonateVersion) {
            editor.putBoolean("fullVersionPrefsImported", fullVersionPrefsImported);
        }
        // A non-null override is stored in place of the flag itself; the same holds for the three
        // checks below.
        Boolean playingNowOverride = disablePlayingNowScreenOverride;
        if (playingNowOverride != null) {
            editor.putBoolean("disablePlayingNowScreen", playingNowOverride);
        } else {
            editor.putBoolean("disablePlayingNowScreen", disablePlayingNowScreen);
        }
        Boolean equalizerScreenOverride = disableEqualizerScreenOverride;
        if (equalizerScreenOverride != null) {
            editor.putBoolean("disableEqualizerScreen", equalizerScreenOverride);
        } else {
            editor.putBoolean("disableEqualizerScreen", disableEqualizerScreen);
        }
        Boolean carSportsScreenOverride = disableCarSportsScreenOverride;
        if (carSportsScreenOverride != null) {
            editor.putBoolean("disableCarSportsScreen", carSportsScreenOverride);
        } else {
            editor.putBoolean("disableCarSportsScreen", disableCarSportsScreen);
        }
        Boolean equalizerOverride = disableEqualizerOverride;
        if (equalizerOverride != null) {
            editor.putBoolean("disableEqualizer", equalizerOverride);
        } else {
            editor.putBoolean("disableEqualizer", disableEqualizer);
        }
        editor.putBoolean("seekButton1Forward", seekButton1Forward);
        editor.putBoolean("seekButton2Forward", seekButton2Forward);
        editor.putBoolean("seekButton3Forward", seekButton3Forward);
        editor.putBoolean("seekButton4Forward", seekButton4Forward);
        editor.putInt("seekButton1Value", seekButton1Value);
        editor.putInt("seekButton2Value", seekButton2Value);
        editor.putInt("seekButton3Value", seekButton3Value);
        editor.putInt("seekButton4Value", seekButton4Value);
        editor.putBoolean("seekButton1Seconds", seekButton1Seconds);
        editor.putBoolean("seekButton2Seconds", seekButton2Seconds);
        editor.putBoolean("seekButton3Seconds", seekButton3Seconds);
        editor.putBoolean("seekButton4Seconds", seekButton4Seconds);
        editor.remove("autoSwitchToCarSportsMode");
        // Falls back to lastPlayedFolderPath, then to an empty string.
        FileItem lastPlayed = lastPlayedFolderEntry;
        File lastPlayedFolder;
        if (lastPlayed != null && (lastPlayedFolder = lastPlayed.folder) != null) {
            editor.putString("lastPlayedFolder", lastPlayedFolder.getAbsolutePath());
        } else {
            String path = lastPlayedFolderPath;
            if (path != null) {
                editor.putString("lastPlayedFolder", path);
            } else {
                editor.putString("lastPlayedFolder", "");
            }
        }
        // Non-empty roots are numbered without gaps, so loadPreferences, which stops at the first
        // empty value, reads them all back. e.g. ["/a", "", "/b"] gives audioRootFolder_0 "/a" and
        // audioRootFolder_1 "/b", each with its shuffle mode or 0.
        int index = 0;
        for (String rootFolder : audioRootFolders) {
            if (rootFolder != null && rootFolder.length() > 0) {
                editor.putString("audioRootFolder_" + index, rootFolder);
                if (shuffleModeByRootFolder.containsKey(rootFolder)) {
                    editor.putInt("audioRootFolderShuffleMode_" + index, shuffleModeByRootFolder.get(rootFolder).intValue());
                } else {
                    editor.putInt("audioRootFolderShuffleMode_" + index, 0);
                }
                index++;
            }
        }
        File favoritesView = FileItem.favoritesView;
        if (shuffleModeByRootFolder.containsKey(favoritesView.getAbsolutePath())) {
            int favoritesMode = shuffleModeByRootFolder.get(favoritesView.getAbsolutePath()).intValue();
            // Any non-zero favorites mode is stored as 1 (e.g. mode 3 becomes 1); 0 stays 0.
            editor.putInt("favoritesShuffleMode", favoritesMode != 0 ? 1 : favoritesMode);
        }
        Set<String> removed = removedRootFolders;
        if (removed != null) {
            Iterator<String> iterator = removed.iterator();
            int removedIndex = 0;
            while (iterator.hasNext()) {
                editor.putString("removedRootFolder_" + removedIndex, iterator.next());
                removedIndex++;
            }
        }
        int scanIndex = 0;
        for (File folder : foldersToBeScanned) {
            if (folder != null && folder.length() > 0L) {
                editor.putString("foldersToBeScanned_" + scanIndex, folder.getAbsolutePath());
                scanIndex++;
            }
        }
        // Version info is loaded on demand so the stored version is the running app's.
        // loadPreferences compares against it on the next start.
        if (appVersionCode == null || appVersionName == null) {
            loadVersionInfo(appContext);
        }
        Integer versionCode = appVersionCode;
        if (versionCode != null && appVersionName != null) {
            editor.putInt("appVersionCode", versionCode);
            editor.putString("appVersionName", appVersionName);
        }
        // Entries 0 to 3 must exist whenever eqPresets is set. Each band is written as
        // "eqCustomPreset<n>_<band>", e.g. "eqCustomPreset2_0", and loadPreferences reads these
        // back into customPreset1 to customPreset4.
        if (eqPresets != null) {
            for (int i = 0; i < 4; i++) {
                EqualizerPreset preset = eqPresets.get(i);
                if (preset != null) {
                    for (int band = 0; band < preset.bandLevels.length; band++) {
                        editor.putInt("eqCustomPreset" + (i + 1) + "_" + band, preset.bandLevels[band]);
                    }
                }
            }
        }
        try {
            editor.commit();
        } catch (Exception e) {}
    }

    /**
     * Current music stream volume as a fraction of its maximum, e.g. 6 of 15 gives 0.4; null
     * without an AudioManager.
     */
    public Float getVolumeFraction() {
        AudioManager manager = audioManager;
        if (manager == null) {
            return null;
        }
        float maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume;
    }

    /**
     * Merges a JSON export into the default SharedPreferences: the old numbered audio root keys
     * are removed, then every value in the file is written. Keys absent from the file keep their
     * values, and in-memory fields are not reloaded here. preferencesImported is set first, so
     * savePreferences stops writing from here on; only a failed import clears it.
     */
    public boolean importPreferences(File file) {
        StringBuilder builder = new StringBuilder();
        preferencesImported = true;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // A line holding "creationDate" is dropped whole before parsing. This relies on
                // the pretty-printed layout with one key per line, which is how exportPreferences
                // writes it.
                if (line.contains("\"creationDate\":")) {
                    continue;
                }
                builder.append(line);
                builder.append('\n');
            }
            reader.close();
            SettingsData settingsData = new Gson().fromJson(builder.toString(), SettingsData.class);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            // Removes keys from "audioRootFolder_0" upward until the first missing one, at most
            // 500, so a shorter imported list leaves no old roots behind.
            for (int i = 0; i < 500 && prefs.contains("audioRootFolder_" + i); i++) {
                editor.remove("audioRootFolder_" + i);
            }
            for (String key : settingsData.stringValues.keySet()) {
                editor.putString(key, settingsData.stringValues.get(key));
            }
            for (String key : settingsData.integerValues.keySet()) {
                editor.putInt(key, settingsData.integerValues.get(key).intValue());
            }
            for (String key : settingsData.booleanValues.keySet()) {
                editor.putBoolean(key, settingsData.booleanValues.get(key).booleanValue());
            }
            for (String key : settingsData.floatValues.keySet()) {
                editor.putFloat(key, settingsData.floatValues.get(key).floatValue());
            }
            editor.commit();
            return true;
        } catch (Exception e) {
            AppLog.e("MFP.AppState", "Exception while importing preferences from file: " + file.getAbsolutePath(), e);
            preferencesImported = false;
            return false;
        }
    }

    /**
     * Keeps the last ten searches in "recent_searches": the new query first, then the stored ones,
     * minus any equal to it ignoring case. Blank queries and the literal "search_suggest_query"
     * are not stored.
     */
    public void addRecentSearch(String query) {
        if (query != null && query.trim().length() != 0 && !query.equals("search_suggest_query")) {
            try {
                Context context = appContext;
                SharedPreferences prefs = context.getSharedPreferences("recent_searches", Context.MODE_PRIVATE);
                List<String> searches = new ArrayList<>();
                searches.add(query);
                int index = 0;
                while (prefs.contains("recent_search_" + index)) {
                    String search = prefs.getString("recent_search_" + index, null);
                    index++;
                    if (search != null && !search.equalsIgnoreCase(query)) {
                        searches.add(search);
                    }
                }
                SharedPreferences.Editor editor = prefs.edit();
                // Only keys 0 to 9 are written, so an eleventh entry is dropped. e.g. stored [b,
                // c] with the query "B" gives [B, c].
                for (int i = 0; i < searches.size() && i <= 9; i++) {
                    editor.putString("recent_search_" + i, searches.get(i));
                }
                editor.commit();
            } catch (Exception e) {}
        }
    }

    /**
     * Builds the document URI of file directly from each granted tree URI instead of walking the
     * tree. Returns the document only when it exists and is writable.
     */
    public DocumentFile findDocumentFileForDelete(File file) {
        String storageRoot = getStorageRootFor(file);
        if (storageRoot == null) {
            return null;
        }
        Set<String> treeRoots = getTreeRootUris();
        if (treeRoots != null && treeRoots.size() != 0) {
            for (String treeRoot : treeRoots) {
                String encodedPath;
                try {
                    encodedPath = URLEncoder.encode(file.getCanonicalPath().substring(storageRoot.length()), "utf-8")
                            .replaceAll("\\+", "%20").replaceAll("\\%28", "(").replaceAll("\\%29", ")")
                            .replaceAll("\\%7E", "~");
                } catch (Exception e) {
                    continue;
                }
                Uri uri = Uri.parse(treeRoot);
                if (uri == null) {
                    continue;
                }
                // e.g. a tree granted on "Music" of volume 1A2B-3C4D has a URI ending in
                // "/document/1A2B-3C4D%3AMusic", and the part after "%3A" is "Music". For
                // "Music/Old", encoded as "Music%2FOld", the text after "Music" is appended,
                // giving ".../document/1A2B-3C4D%3AMusic%2FOld".
                String treeUri = DocumentFile.fromTreeUri(appContext, uri).getUri().toString();
                int documentIndex = treeUri.indexOf("/document/");
                if (documentIndex <= 0) {
                    continue;
                }
                // 10 is the length of "/document/".
                documentIndex += 10;
                String documentId = treeUri.substring(documentIndex);
                if (documentId.length() == 0) {
                    continue;
                }
                // %3A is the encoded colon between the volume id and the path inside it. A tree on
                // the whole volume leaves an empty path, which matches at index 0, so the full
                // encoded path is appended.
                int volumeEnd = documentId.indexOf("%3A");
                if (volumeEnd <= 0) {
                    continue;
                }
                volumeEnd += 3;
                String treePath = documentId.substring(volumeEnd);
                int treePathIndex = encodedPath.indexOf(treePath);
                if (treePathIndex < 0) {
                    continue;
                }
                Uri documentUri = Uri.parse(treeUri + encodedPath.substring(treePathIndex + treePath.length()));
                DocumentFile document = DocumentFile.fromSingleUri(appContext, documentUri);
                if (document.exists() && document.canWrite()) {
                    return document;
                }
            }
        }
        return null;
    }

    /**
     * Counts calls in totalPlayTime and saves at most once a minute. Counting stops once both
     * dialog statuses are 1.
     */
    public void trackPlayTime() {
        if (marketDialogStatus == 1 && inviteFriendsDialogStatus == 1) {
            return;
        }
        totalPlayTime++;
        if (System.currentTimeMillis() - lastPlayTimeSave > 60000L) {
            lastPlayTimeSave = System.currentTimeMillis();
            saveTotalPlayTime();
        }
    }

    /**
     * Exact, case-sensitive name match over eqPresets; null when none matches or no presets exist.
     */
    public EqualizerPreset findPresetByName(String name) {
        List<EqualizerPreset> presets = eqPresets;
        if (presets == null) {
            return null;
        }
        for (EqualizerPreset preset : presets) {
            if (preset.name.equals(name)) {
                return preset;
            }
        }
        return null;
    }

    /**
     * Runs the full folder scan on the calling thread, normally LibraryLoadThread. It then shows
     * the grouped audio roots when custom roots are grouped and present, otherwise the flat root
     * entry, and sends the scan messages. STARTUP_COMPLETE follows 500 ms later, and only on the
     * first load. An abort flag set in the meantime suppresses the entry choice and all messages.
     */
    public void loadLibrary(boolean rescan, boolean fullScan) {
        folderScanner.scanAllFolders(rescan, fullScan);
        AppState state = instance;
        if (state != null && !libraryLoadAborted) {
            if (state.useCustomAudioFolders && state.groupByAudioFolders && state.audioRootFolders.size() > 0) {
                currentFolderEntry = instance.audioRootsEntry;
            } else {
                currentFolderEntry = instance.rootFolderEntry;
            }
            sendMessage(HandlerMessage.NOTIFY_DATASET_CHANGED);
            sendMessage(HandlerMessage.FILE_SCAN_FINISHED);
            sendMessage(HandlerMessage.DETAILS_SCAN_FINISHED);
            if (!rescan) {
                sendMessageAfterDelay(HandlerMessage.STARTUP_COMPLETE, 500);
            }
        }
    }

    /**
     * Returns the first storage root, with trailing slash, that the canonical path of file starts
     * with, e.g. "/storage/1A2B-3C4D/" for "/storage/1A2B-3C4D/Music". Roots come from an
     * unordered set, so with nested candidate roots the result is not fixed. Null when none
     * matches or the path cannot be resolved.
     */
    public String getStorageRootFor(File file) {
        try {
            for (String root : getStorageDirectoriesCompat(appContext)) {
                if (file.getCanonicalPath().startsWith(root)) {
                    if (root.endsWith("/")) {
                        return root;
                    }
                    return root + "/";
                }
            }
        } catch (IOException e) {}
        return null;
    }

    /**
     * Per-root 432 Hz setter. Under custom roots it updates the current root's settings, writes
     * all five of that root's keys to "root_folder_settings" and applies effects. Otherwise it
     * sets the global flag and saves all preferences.
     */
    public void set432HzEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        if (useCustomAudioFolders && currentRootFolder != null) {
            ArrayList<String> roots = audioRootFolders;
            if (roots != null && roots.size() != 0) {
                RootFolderSettings settings = rootFolderSettings.get(currentRootFolder.getAbsolutePath());
                if (settings == null) {
                    settings = new RootFolderSettings();
                }
                settings.hz432ModeEnabled = enabled;
                rootFolderSettings.put(currentRootFolder.getAbsolutePath(), settings);
                SharedPreferences.Editor editor = appContext.getSharedPreferences("root_folder_settings", Context.MODE_PRIVATE).edit();
                // Keys are the root's absolute path plus a suffix, e.g.
                // "/storage/emulated/0/Music_432_hz_mode_enabled". loadRootFolderSettings reads
                // them back using the root strings from audioRootFolders.
                editor.putBoolean(String.format("%s_advanced_effects_enabled", currentRootFolder.getAbsolutePath()), settings.advancedEffectsEnabled);
                editor.putBoolean(String.format("%s_432_hz_mode_enabled", currentRootFolder.getAbsolutePath()), settings.hz432ModeEnabled);
                editor.putBoolean(String.format("%s_pitch_correction_enabled", currentRootFolder.getAbsolutePath()), settings.pitchCorrectionEnabled);
                editor.putFloat(String.format("%s_playback_speed", currentRootFolder.getAbsolutePath()), settings.playbackSpeed);
                editor.putFloat(String.format("%s_preamp_factor", currentRootFolder.getAbsolutePath()), settings.preampFactor);
                editor.commit();
                PlayerService.applyEffects();
                return;
            }
        }
        hz432Enabled = enabled;
        savePreferences();
        PlayerService.applyEffects();
    }

    /**
     * Rebuilds the grouped-view list of audio roots and returns the root folders this call added.
     * detect asks folderScanner for roots, and keepExisting adds to the current list instead of
     * replacing it. e.g. saved [A], detected [A, B] and A already listed gives audioRootFolders
     * [A, B] and returns [B].
     */
    public List<File> reloadRootFolders(boolean detect, boolean keepExisting) {
        List<File> added = new ArrayList<>();
        if (audioRootsEntry == null) {
            return added;
        }
        ArrayList<String> detected = new ArrayList<>();
        if (detect) {
            detected = folderScanner.findAudioRootFolders();
        }
        if (audioRootFolders == null) {
            audioRootFolders = new ArrayList<>();
        }
        if (detected == null) {
            detected = new ArrayList<>();
        }
        // A full rebuild clears both lists of the grouped entry and reinserts favorites and
        // playlists, under listLock so the details thread cannot clone the list meanwhile.
        if (!keepExisting) {
            synchronized (listLock) {
                audioRootsEntry.folders.clear();
                audioRootsEntry.subfolderList.clear();
                folderScanner.insertFavoritesFolder(audioRootsEntry);
                folderScanner.insertPlaylistsFolder(audioRootsEntry);
            }
        }
        // The storage roots serve as a fallback only when nothing was detected and nothing is
        // saved. They reach audioRootFolders only when detect is true.
        if (detected.size() == 0 && audioRootFolders.size() == 0 && !keepExisting) {
            for (File root : getStorageRoots(appContext)) {
                detected.add(root.getAbsolutePath());
            }
        }
        if (detect) {
            if (keepExisting) {
                for (String path : detected) {
                    if (!audioRootFolders.contains(path)) {
                        audioRootFolders.add(path);
                    }
                }
            } else {
                (audioRootFolders = new ArrayList<>()).addAll(detected);
            }
        }
        // Only roots that exist as directories get an entry. With keepExisting, roots already
        // listed are skipped, so added holds only new folders.
        for (String path : audioRootFolders) {
            if (path == null) {
                continue;
            }
            File folder = new File(path);
            if (folder.exists() && folder.isDirectory() && (!keepExisting || !audioRootsEntry.folders.contains(folder))) {
                FileItem item = new FileItem(folder, 0, null, false);
                item.isAudioRoot = true;
                folderMap.put(folder, item);
                audioRootsEntry.folders.add(folder);
                synchronized (listLock) {
                    audioRootsEntry.subfolderList.add(folder);
                }
                added.add(folder);
            }
        }
        return added;
    }

    /**
     * Same per-root or global scheme as set432HzEnabled for the advanced effects flag, but without
     * applying effects.
     */
    public void setAdvancedEffectsEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        if (useCustomAudioFolders && currentRootFolder != null) {
            ArrayList<String> roots = audioRootFolders;
            if (roots != null && roots.size() != 0) {
                RootFolderSettings settings = rootFolderSettings.get(currentRootFolder.getAbsolutePath());
                if (settings == null) {
                    settings = new RootFolderSettings();
                }
                settings.advancedEffectsEnabled = enabled;
                rootFolderSettings.put(currentRootFolder.getAbsolutePath(), settings);
                SharedPreferences.Editor editor = appContext.getSharedPreferences("root_folder_settings", Context.MODE_PRIVATE).edit();
                editor.putBoolean(String.format("%s_advanced_effects_enabled", currentRootFolder.getAbsolutePath()), settings.advancedEffectsEnabled);
                editor.putBoolean(String.format("%s_432_hz_mode_enabled", currentRootFolder.getAbsolutePath()), settings.hz432ModeEnabled);
                editor.putBoolean(String.format("%s_pitch_correction_enabled", currentRootFolder.getAbsolutePath()), settings.pitchCorrectionEnabled);
                editor.putFloat(String.format("%s_playback_speed", currentRootFolder.getAbsolutePath()), settings.playbackSpeed);
                editor.putFloat(String.format("%s_preamp_factor", currentRootFolder.getAbsolutePath()), settings.preampFactor);
                editor.commit();
                return;
            }
        }
        advancedEffectsEnabled = enabled;
        savePreferences();
    }

    /**
     * Picks the root of item. Playing from favorites or a playlist gives that pseudo folder; an
     * item below the current root keeps it; otherwise the longest matching root path wins. e.g.
     * roots "/storage/emulated/0" and "/storage/emulated/0/Music" with the item
     * "/storage/emulated/0/Music/Rock" give the second. Null when there are no roots, or item or
     * its folder is null.
     */
    public void updateCurrentRootFolder(FileItem item) {
        ArrayList<String> roots = audioRootFolders;
        if (roots != null && roots.size() != 0 && item != null) {
            File folder = item.folder;
            if (folder != null) {
                if (playingFromFavorites) {
                    currentRootFolder = favoritesEntry.folder;
                    return;
                }
                // Unlike the favorites branch, this branch does not return, so the checks below
                // can still replace the playlists folder.
                if (playingFromPlaylist) {
                    currentRootFolder = playlistsEntry.folder;
                }
                if (instance.currentRootFolder != null
                        && folder.getAbsolutePath().startsWith(instance.currentRootFolder.getAbsolutePath() + File.separator)) {
                    return;
                }
                String path = item.folder.getAbsolutePath();
                int bestMatchLength = 0;
                for (String root : audioRootFolders) {
                    // When no root matches, currentRootFolder keeps its previous value.
                    if (path.startsWith(root) && root.length() > bestMatchLength) {
                        bestMatchLength = root.length();
                        currentRootFolder = new File(root);
                    }
                }
                return;
            }
        }
        currentRootFolder = null;
    }

    /**
     * Creates the hidden ".MusicFolderPlayer" folder inside the public Music directory.
     * appDirectory is set only when the folder already exists, or is created and writable.
     */
    public void createAppDirectory() {
        appDirectoryRequested = true;
        File musicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        if (musicDirectory == null) {
            return;
        }
        File appDir = new File(musicDirectory, ".MusicFolderPlayer");
        if (appDir.exists()) {
            appDirectory = appDir;
            return;
        }
        if (appDir.mkdirs() && appDir.isDirectory() && appDir.canWrite()) {
            appDirectory = appDir;
        }
    }

    /**
     * Sets the music stream volume to the truncated fraction of its maximum and shows the system
     * volume UI; e.g. 0.45 of 15 is 6.75, set as 6.
     */
    public void setSystemVolume(float fraction) {
        AudioManager manager = audioManager;
        if (manager == null) {
            return;
        }
        int volume = (int) (manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * fraction);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Counts the list sections above the folders. An entry that does not show playlists gives 1;
     * otherwise each enabled favorites or playlists row adds one, for 0 to 2. currentFolderEntry
     * must be non-null.
     */
    public int getVisibleSectionCount() {
        AppState state = instance;
        int count;
        if (!state.currentFolderEntry.showPlaylists) {
            count = 1;
        } else {
            int favorites = state.showFavoritesInFolderList ? 1 : 0;
            count = state.showPlaylistsInFolderList ? favorites + 1 : favorites;
        }
        return count;
    }

    /**
     * Changes one band of the current preset in place. A band beyond the array is ignored, but
     * effects are applied in every case.
     */
    public void setPresetBandLevel(int band, short level) {
        EqualizerPreset preset = currentPreset;
        if (preset != null) {
            short[] levels = preset.bandLevels;
            if (levels != null && band < levels.length) {
                levels[band] = level;
            }
        }
        PlayerService.applyEffects();
    }

    public FileItem getFolderItem(File folder) {
        return getOrCreateFolderItem(folder, false);
    }

    /**
     * Checks in order: a disabled car screen returns false, then the startup option, then the
     * wired headset state, then Bluetooth A2DP.
     */
    public boolean shouldAutoSwitchToCarSports() {
        if (disableCarSportsScreen) {
            return false;
        }
        if (autoSwitchToCarSportsModeAtStartup) {
            return true;
        }
        AudioManager manager = audioManager;
        if (manager == null) {
            return false;
        }
        if (autoSwitchToCarSportsModeWired && manager.isWiredHeadsetOn()) {
            return true;
        }
        return autoSwitchToCarSportsModeBluetooth && audioManager.isBluetoothA2dpOn();
    }

    /**
     * Per-root or global pitch correction setter, following the same scheme as set432HzEnabled.
     */
    public void setPitchCorrectionEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        if (useCustomAudioFolders && currentRootFolder != null) {
            ArrayList<String> roots = audioRootFolders;
            if (roots != null && roots.size() != 0) {
                RootFolderSettings settings = rootFolderSettings.get(currentRootFolder.getAbsolutePath());
                if (settings == null) {
                    settings = new RootFolderSettings();
                }
                settings.pitchCorrectionEnabled = enabled;
                rootFolderSettings.put(currentRootFolder.getAbsolutePath(), settings);
                SharedPreferences.Editor editor = appContext.getSharedPreferences("root_folder_settings", Context.MODE_PRIVATE).edit();
                editor.putBoolean(String.format("%s_advanced_effects_enabled", currentRootFolder.getAbsolutePath()), settings.advancedEffectsEnabled);
                editor.putBoolean(String.format("%s_432_hz_mode_enabled", currentRootFolder.getAbsolutePath()), settings.hz432ModeEnabled);
                editor.putBoolean(String.format("%s_pitch_correction_enabled", currentRootFolder.getAbsolutePath()), settings.pitchCorrectionEnabled);
                editor.putFloat(String.format("%s_playback_speed", currentRootFolder.getAbsolutePath()), settings.playbackSpeed);
                editor.putFloat(String.format("%s_preamp_factor", currentRootFolder.getAbsolutePath()), settings.preampFactor);
                editor.commit();
                PlayerService.applyEffects();
                return;
            }
        }
        globalPitchCorrectionEnabled = enabled;
        savePreferences();
        PlayerService.applyEffects();
    }

    /**
     * Returns the entry of folder, loading it through folderScanner when it is not cached or when
     * rescan is set. A folder that is not an existing directory maps to the favorites or playlists
     * entry for those pseudo files. Any other such folder falls back to the startup folder, then
     * the primary storage, then "/".
     */
    public FileItem getOrCreateFolderItem(File folder, boolean rescan) {
        if (folder == null || !folder.exists() || !folder.isDirectory()) {
            if (folder != null && folder.equals(FileItem.favoritesView)) {
                return favoritesEntry;
            }
            if (folder != null && folder.equals(FileItem.playlistsView)) {
                return playlistsEntry;
            }
            String startupFolder = folderToBeShownAfterStartup;
            if (startupFolder != null && startupFolder.length() > 0) {
                folder = new File(folderToBeShownAfterStartup);
                if (!folder.exists() || !folder.isDirectory()) {
                    folder = new File(externalStoragePath);
                }
            } else {
                folder = new File(externalStoragePath);
            }
            if (!folder.exists() || !folder.isDirectory()) {
                folder = new File("/");
            }
        }
        FileItem cached;
        if (rescan) {
            cached = null;
        } else {
            cached = folderMap.get(folder);
        }
        // A cached entry is reused only when showItemCounts_ is set; any other is reloaded.
        if (cached != null && cached.showItemCounts_) {
            return cached;
        }
        FileItem item = folderScanner.loadFolder(folder, rescan);
        if (item == null) {
            return null;
        }
        if (item.mode != 2) {
            item.updateInfo();
        }
        folderMap.put(folder, item);
        FileItem track = currentTrack;
        // Reloading a folder above the current track creates new entry objects, so setCurrentTrack
        // runs again to mark them.
        if (track != null && isSubFolderOf(folder, track.folder)) {
            setCurrentTrack(currentTrack);
        }
        return item;
    }

    /**
     * "dark" always gives true. "system" on Android 10 and later gives true for any night mode
     * other than undefined or no.
     */
    public boolean isDarkTheme(Resources resources) {
        if (instance.colorScheme.equalsIgnoreCase("dark")) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && instance.colorScheme.equalsIgnoreCase("system")) {
            int nightMode = resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (nightMode != Configuration.UI_MODE_NIGHT_UNDEFINED && nightMode != Configuration.UI_MODE_NIGHT_NO) {
                return true;
            }
        }
        return false;
    }

    public boolean isSystemDarkMode(Resources resources) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Records the current track and position as progress of its parent folder entry and, when
     * playing from favorites or a playlist, of that entry as well. Returns the entry matching the
     * play source, or null when the position, track or parent entry is missing.
     */
    public FileItem updateLastPlayedPosition(Integer position) {
        if (position != null) {
            FileItem track = currentTrack;
            if (track != null && track.folder != null) {
                FileItem folder = folderMap.get(track.parentFolder);
                if (folder != null) {
                    folder.lastPlayedFile = currentTrack.folder;
                    folder.hasProgress = Boolean.TRUE;
                    folder.lastPosition = position;
                    if (playingFromFavorites && favoritesEntry != null) {
                        FileItem favorites = instance.favoritesEntry;
                        favorites.lastPlayedFile = currentTrack.folder;
                        favorites.hasProgress = Boolean.TRUE;
                        favorites.lastPosition = position;
                        folder = favoritesEntry;
                    } else if (playingFromPlaylist) {
                        FileItem playlist = currentPlaylist;
                        if (playlist != null) {
                            playlist.lastPlayedFile = currentTrack.folder;
                            playlist.hasProgress = Boolean.TRUE;
                            playlist.lastPosition = position;
                            folder = currentPlaylist;
                        }
                    }
                }
                return folder;
            }
        }
        return null;
    }

    public boolean isInFavorites(FileItem item) {
        if (item != null) {
            File file = item.folder;
            if (file != null) {
                Set<File> favorites = favoriteFiles;
                if (favorites != null) {
                    return favorites.contains(file);
                }
            }
        }
        return false;
    }

    /**
     * Playback speed setter with the same per-root or global scheme as set432HzEnabled.
     */
    public void setPlaybackSpeed(float speed) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        if (useCustomAudioFolders && currentRootFolder != null) {
            ArrayList<String> roots = audioRootFolders;
            if (roots != null && roots.size() != 0) {
                RootFolderSettings settings = rootFolderSettings.get(currentRootFolder.getAbsolutePath());
                if (settings == null) {
                    settings = new RootFolderSettings();
                }
                settings.playbackSpeed = speed;
                rootFolderSettings.put(currentRootFolder.getAbsolutePath(), settings);
                SharedPreferences.Editor editor = appContext.getSharedPreferences("root_folder_settings", Context.MODE_PRIVATE).edit();
                editor.putBoolean(String.format("%s_advanced_effects_enabled", currentRootFolder.getAbsolutePath()), settings.advancedEffectsEnabled);
                editor.putBoolean(String.format("%s_432_hz_mode_enabled", currentRootFolder.getAbsolutePath()), settings.hz432ModeEnabled);
                editor.putBoolean(String.format("%s_pitch_correction_enabled", currentRootFolder.getAbsolutePath()), settings.pitchCorrectionEnabled);
                editor.putFloat(String.format("%s_playback_speed", currentRootFolder.getAbsolutePath()), settings.playbackSpeed);
                editor.putFloat(String.format("%s_preamp_factor", currentRootFolder.getAbsolutePath()), settings.preampFactor);
                editor.commit();
                PlayerService.applyEffects();
                return;
            }
        }
        playbackSpeed = speed;
        savePreferences();
        PlayerService.applyEffects();
    }

    public boolean isInPlaylist(FileItem item, FileItem playlist) {
        if (item != null && playlist != null) {
            List<File> files = playlist.files;
            if (files != null) {
                File file = item.folder;
                if (file != null) {
                    return files.contains(file);
                }
            }
        }
        return false;
    }

    // Marks the new track and the folders above it as being on the playback path.
    public void setCurrentTrack(FileItem track) {
        // Does nothing without a track. The previous track's chain and the audio roots are
        // unmarked first, then the new chain is marked.
        if (track != null && folderMap != null) {
            FileItem previous = currentTrack;
            if (previous != null) {
                // Unmarks the previous track and its ancestors, at most 50 levels, stopping at "/"
                // or at a parent without an entry.
                for (int i = 0; i < 50; i++) {
                    previous.isLoaded = false;
                    previous.selected = false;
                    previous = folderMap.get(previous.parentFolder);
                    if (previous != null && previous.folder.getAbsolutePath().equals("/")) {
                        previous = null;
                    }
                    if (previous == null) {
                        break;
                    }
                }
            }
            FileItem roots = audioRootsEntry;
            if (roots != null) {
                List<File> rootFolders = roots.folders;
                if (rootFolders != null && rootFolders.size() > 0) {
                    for (File file : audioRootsEntry.folders) {
                        FileItem rootEntry = audioRootFolderEntries.get(file);
                        if (rootEntry != null && rootEntry.folder != null) {
                            rootEntry.isLoaded = false;
                            rootEntry.selected = false;
                        }
                    }
                }
            }
            currentTrack = track;
            if (!(currentTrackFolderPath = track.folder.getParent()).endsWith("/")) {
                currentTrackFolderPath = currentTrackFolderPath + "/";
            }
            FileItem entry = currentTrack;
            if (entry != null) {
                entry.selected = true;
                entry.isLoaded = true;
                // The favorites and playlists header entries are marked exactly when playing from
                // them. Every playlist is unmarked before the current one is marked again below.
                FileItem favorites = favoritesEntry;
                if (favorites != null) {
                    favorites.isLoaded = favorites.selected = playingFromFavorites;
                }
                FileItem playlists = playlistsEntry;
                if (playlists != null) {
                    playlists.isLoaded = playlists.selected = playingFromPlaylist;
                }
                ArrayList<File> playlistList = playlistFiles;
                if (playlistList != null) {
                    for (File file : playlistList) {
                        FileItem playlist = findFolderItem(file, false);
                        if (playlist != null) {
                            playlist.selected = false;
                            playlist.isLoaded = false;
                        }
                    }
                }
                if (!playingFromFavorites && !playingFromPlaylist) {
                    FileItem parent = folderMap.get(entry.parentFolder);
                    if (parent != null) {
                        parent.selected = true;
                    }
                    // Marks ancestors as loaded, and in audio folder mode also as selected, at
                    // most 50 levels. The walk follows parentFolder when it is set, else the
                    // file's parent, and stops before "/".
                    for (int i = 0; i < 50; i++) {
                        entry.isLoaded = true;
                        if (audioFolderMode) {
                            entry.selected = true;
                        }
                        File parentFolder = entry.parentFolder;
                        if (parentFolder == null) {
                            entry = folderMap.get(entry.folder.getParentFile());
                        } else {
                            entry = folderMap.get(parentFolder);
                        }
                        if (entry != null && (entry.folder.getAbsolutePath().equals("/") || entry.folder.getParentFile() == null)) {
                            entry = null;
                        }
                        if (entry == null) {
                            break;
                        }
                    }
                } else if (playingFromPlaylist) {
                    FileItem playlist = currentPlaylist;
                    if (playlist != null) {
                        playlist.isLoaded = true;
                        playlist.selected = true;
                    }
                }
                // Selects only the audio root equal to currentRootFolder. Skipped for a track
                // lying directly in "/".
                if (!playingFromFavorites && !playingFromPlaylist) {
                    FileItem rootsEntry = audioRootsEntry;
                    if (rootsEntry != null) {
                        List<File> rootFolders = rootsEntry.folders;
                        if (rootFolders != null && rootFolders.size() > 0) {
                            File trackFile = track.folder;
                            if (trackFile != null && trackFile.getParentFile() != null
                                    && track.folder.getParentFile().getParentFile() != null && currentRootFolder != null) {
                                for (File file : audioRootsEntry.folders) {
                                    FileItem rootEntry = audioRootFolderEntries.get(file);
                                    if (rootEntry != null) {
                                        File rootFolder = rootEntry.folder;
                                        if (rootFolder == null) {
                                            continue;
                                        }
                                        if (rootFolder.equals(currentRootFolder)) {
                                            rootEntry.selected = true;
                                            continue;
                                        }
                                        rootEntry.selected = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True when folder is file itself or one of its ancestors, both compared in canonical form.
     * e.g. "/Music" and "/Music/Rock/a.mp3" give true; "/Music/Rock" and "/Music/a.mp3" give
     * false. Any error gives false.
     */
    public boolean isSubFolderOf(File folder, File file) {
        try {
            File canonicalFolder = new File(folder.getCanonicalPath());
            File current;
            for (String path = file.getCanonicalPath(); path != null; path = current.getParent()) {
                current = new File(path);
                if (canonicalFolder.equals(current)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {}
        return false;
    }

    /**
     * Preamp factor setter with the same per-root or global scheme as set432HzEnabled.
     */
    public void setPreampFactor(float factor) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        if (useCustomAudioFolders && currentRootFolder != null) {
            ArrayList<String> roots = audioRootFolders;
            if (roots != null && roots.size() != 0) {
                RootFolderSettings settings = rootFolderSettings.get(currentRootFolder.getAbsolutePath());
                if (settings == null) {
                    settings = new RootFolderSettings();
                }
                settings.preampFactor = factor;
                rootFolderSettings.put(currentRootFolder.getAbsolutePath(), settings);
                SharedPreferences.Editor editor = appContext.getSharedPreferences("root_folder_settings", Context.MODE_PRIVATE).edit();
                editor.putBoolean(String.format("%s_advanced_effects_enabled", currentRootFolder.getAbsolutePath()), settings.advancedEffectsEnabled);
                editor.putBoolean(String.format("%s_432_hz_mode_enabled", currentRootFolder.getAbsolutePath()), settings.hz432ModeEnabled);
                editor.putBoolean(String.format("%s_pitch_correction_enabled", currentRootFolder.getAbsolutePath()), settings.pitchCorrectionEnabled);
                editor.putFloat(String.format("%s_playback_speed", currentRootFolder.getAbsolutePath()), settings.playbackSpeed);
                editor.putFloat(String.format("%s_preamp_factor", currentRootFolder.getAbsolutePath()), settings.preampFactor);
                editor.commit();
                PlayerService.applyEffects();
                return;
            }
        }
        preampFactor = factor;
        savePreferences();
        PlayerService.applyEffects();
    }

    /**
     * Returns the cached entry of root's saved last played folder. Null when none is saved, the
     * folder is gone or it is not cached. root must be non-null.
     */
    public FileItem getLastPlayedFolderOfRoot(FileItem root) {
        Map<File, File> lastPlayed = lastPlayedFolderByRootFolder;
        if (lastPlayed != null) {
            File rootFolder = root.folder;
            if (rootFolder != null) {
                File folder = lastPlayed.get(rootFolder);
                if (folder != null && folder.exists() && folder.isDirectory()) {
                    return folderMap.get(folder);
                }
            }
        }
        return null;
    }

    /**
     * Stores mode where getShuffleMode reads it. While the current root is the favorites pseudo
     * folder it goes to the favorites slot; with per-root saving, to the current root's slot;
     * otherwise to the global field. Mode 4 always goes to the global field, and leaving mode 4
     * first resets that field to 0. e.g. root "/Music" with per-root saving and mode 2 stores 2
     * for "/Music" and leaves shuffleMode unchanged.
     */
    public void setShuffleMode(int mode) {
        if (shuffleMode == 4 && mode != 4) {
            shuffleMode = 0;
        }
        File root = currentRootFolder;
        if (root != null && root.equals(FileItem.favoritesView) && mode != 4) {
            shuffleModeByRootFolder.put(currentRootFolder.getAbsolutePath(), mode);
        } else if (saveShuffleModeOfAudioFolders && useCustomAudioFolders && mode != 4) {
            File rootFolder = currentRootFolder;
            if (rootFolder == null) {
                shuffleMode = mode;
            } else {
                shuffleModeByRootFolder.put(rootFolder.getAbsolutePath(), mode);
            }
        } else {
            shuffleMode = mode;
        }
        savePreferences();
    }

    public FileItem findFolderItem(File file, boolean useAudioRoots) {
        return findFolderItem(file, useAudioRoots, false);
    }

    /**
     * When asked and in audio folder mode, looks up file in the audio root entries first, then in
     * folderMap. With create, an existing regular file gets a new track entry; null otherwise.
     */
    public FileItem findFolderItem(File file, boolean useAudioRoots, boolean create) {
        if (useAudioRoots && audioFolderMode) {
            Map<File, FileItem> rootEntries = audioRootFolderEntries;
            if (rootEntries != null && rootEntries.containsKey(file)) {
                return audioRootFolderEntries.get(file);
            }
        }
        FileItem item = null;
        if (file == null) {
            return null;
        }
        if (folderMap.containsKey(file)) {
            return folderMap.get(file);
        }
        if (create && file.exists() && file.isFile()) {
            item = new FileItem(file, 2, file.getParentFile(), false);
            folderMap.put(file, item);
        }
        return item;
    }

    /**
     * Starts a new thread on each call. The static guard in ShuffleScanThread stops a run from
     * scanning while another run is active.
     */
    public void startShuffleScan() {
        Thread thread = new ShuffleScanThread();
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    // direction 0 navigates up; other values are passed to FileItem.getFileAt
    public FileItem navigate(FileItem item, int direction) {
        // Tracks cannot be navigated from. The up-move rules come first; everything else goes to
        // getFileAt, including up moves that no rule handles.
        if (folderMap != null && item != null && item.mode != 2) {
            FileItem current = currentFolderEntry;
            if (current != null) {
                if (direction == 0 && current.mode != 2 && !item.isTopLevel && !item.showPlaylists) {
                    if (viewMode == 0) {
                        // In the flat grouped view, a folder returns to its parent entry, or to
                        // the grouped view when it has none. From favorites or playlists it
                        // returns to the grouped view.
                        if (audioFolderMode) {
                            if (!current.isFavorites && !current.isPlaylists) {
                                FileItem parent = getNavigationParent(item, false);
                                return parent == null ? audioRootsEntry : parent;
                            }
                            return audioRootsEntry;
                        }
                        if (current.isPlaylist) {
                            FileItem playlists = instance.playlistsEntry;
                            if (playlists != null) {
                                return playlists;
                            }
                        }
                        return rootFolderEntry;
                    }
                    // In the explorer view, favorites and playlists return to the grouped view in
                    // audio folder mode, otherwise to previousFolder.
                    if (item.isFavorites || current.isPlaylists) {
                        if (audioFolderMode) {
                            return audioRootsEntry;
                        }
                        File folder = previousFolder;
                        return getFolderItem(folder == null ? Environment.getExternalStorageDirectory() : folder);
                    }
                    if (audioFolderMode && (current.isAudioRoot || current.isFavorites || current.isPlaylists)) {
                        return audioRootsEntry;
                    }
                }
                File target = item.getFileAt(direction, viewMode, this);
                if (target == null) {
                    return null;
                }
                FileItem result;
                // The target's entry is searched among the audio root entries (flat audio folder
                // mode, non-root item), then in folderMap, then loaded from disk when it is a
                // directory.
                if (audioFolderMode && viewMode == 0 && !item.isAudioRoot) {
                    result = audioRootFolderEntries.get(target);
                } else {
                    result = null;
                }
                if (result == null) {
                    result = folderMap.get(target);
                }
                if (result == null && target.isDirectory()) {
                    result = getFolderItem(target);
                }
                if (result == null) {
                    return null;
                }
                int kind = result.mode;
                // Folder and grouped entries (mode 0 or 1) that are not fully loaded are reloaded
                // before being returned.
                return (kind == 0 || kind == 1) && !result.showItemCounts_ ? getFolderItem(result.folder) : result;
            }
        }
        return null;
    }

    /**
     * Loads the favorites playlist from the parent of the playlists folder. The finally block runs
     * even after the early return for a missing file, so favoritesEntry always exists afterwards,
     * at worst with an empty list.
     */
    public void loadFavoritesPlaylist() {
        ArrayList<File> files = new ArrayList<>();
        File directory = getPlaylistsDir(true);
        try {
            File file = new File(directory, favoritesPlaylistName + ".m3u");
            if (!file.exists()) {
                return;
            }
            loadPlaylistFile(file, true);
        } finally {
            if (favoritesEntry == null) {
                FileItem favorites = new FileItem(FileItem.favoritesView, 0, FileItem.flatView, true);
                favoritesEntry = favorites;
                favorites.isFavorites = true;
                favorites.changed = true;
                favorites.files = files;
                favorites.folders = new ArrayList<>();
                favoritesEntry.subfolderList = new ArrayList<>();
                favoritesEntry.displayName = appContext.getString(2131689635);
                favoritesEntry.label = appContext.getString(2131689636);
                favoritesEntry.playlistName = favoritesPlaylistName;
            }
            // Registered under both keys. putFolderItem refreshes its info, since it is not a
            // track entry.
            instance.putFolderItem(FileItem.favoritesView, instance.favoritesEntry, false);
            instance.putFolderItem(new File("playlist://" + favoritesPlaylistName), instance.favoritesEntry, false);
        }
    }

    /**
     * With an existing load and no rescan, or in the explorer view, no library thread starts; a
     * shuffle scan starts only for shuffle modes 2 and 3. Otherwise a fresh LibraryLoadThread at
     * minimum priority loads the library. The condition reads (!rescan && libraryLoaded) ||
     * viewMode != 0.
     */
    public void startLibraryLoad(boolean rescan, boolean fullScan) {
        if (!rescan && libraryLoaded || viewMode != 0) {
            if (getShuffleMode() == 3 || getShuffleMode() == 2) {
                startShuffleScan();
            }
            libraryLoaded = true;
        } else {
            libraryLoaded = false;
            (libraryLoadThread = new LibraryLoadThread(rescan, fullScan)).setPriority(Thread.MIN_PRIORITY);
            libraryLoadThread.start();
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<File, FileItem> getFolderMap() {
        return folderMap;
    }

    /**
     * Rebuilds the per-root last played folders from their own preference file, keeping only pairs
     * where both folders still exist. Folders without an entry get a mode-1 placeholder and are
     * queued for details.
     */
    public void loadLastPlayedFolders() {
        lastPlayedFolderByRootFolder = new HashMap<>();
        Map<String, ?> all = appContext.getSharedPreferences("last_played_folder_by_root_folder", Context.MODE_PRIVATE).getAll();
        for (String key : all.keySet()) {
            File rootFolder = new File(key);
            if (rootFolder.exists() && rootFolder.isDirectory()) {
                File folder = new File((String) all.get(key));
                if (folder.exists() && folder.isDirectory()) {
                    lastPlayedFolderByRootFolder.put(rootFolder, folder);
                    if (!folderMap.containsKey(folder)) {
                        FileItem item = new FileItem(folder, 1, folder.getParentFile(), false);
                        putFolderItem(folder, item, false);
                        queueFolderDetails(item);
                    }
                }
            }
        }
    }

    /**
     * Debounced: a call within 2000 ms of the last accepted one is ignored. e.g. calls at 0, 1500
     * and 2100 ms start scans at 0 and 2100.
     */
    public void startRootScan(boolean keepExisting, boolean notifyFinished, boolean background) {
        if (System.currentTimeMillis() - lastRootScanStart < 2000L) {
            return;
        }
        lastRootScanStart = System.currentTimeMillis();
        (rootScanThread = new RootScanThread(keepExisting, notifyFinished, background)).start();
    }

    public FileItem getCachedFolderItem(File file) {
        return folderMap.get(file);
    }

    /**
     * Logs a view_item analytics event only once the GDPR setup flag is set; errors are ignored.
     */
    public void logViewItemEvent(String contentType, String itemName) {
        if (!instance.gdprInitialized) {
            return;
        }
        try {
            Bundle bundle = new Bundle();
            bundle.putString("item_id", itemName);
            bundle.putString("item_name", itemName);
            bundle.putString("content_type", contentType);
            analytics.logEvent("view_item", bundle);
        } catch (Exception e) {}
    }

    public void logScreenViewEvent(String screenName) {
        if (!instance.gdprInitialized) {
            return;
        }
        try {
            Bundle bundle = new Bundle();
            bundle.putString("item_id", screenName);
            bundle.putString("item_name", screenName);
            bundle.putString("content_type", "screen");
            analytics.logEvent("view_item", bundle);
        } catch (Exception e) {}
    }

    /**
     * Rebuilds playlistFiles from the files of the playlists folder, then orders them by
     * playlists.properties. Listed playlists come first in listed order, the rest follow in
     * directory order. e.g. files [A, B, C] and order [C, A] give [C, A, B]. Listed names without
     * a file are dropped.
     */
    public void loadPlaylists() {
        playlistFiles = new ArrayList<>();
        try {
            File directory = getPlaylistsDir(false);
            if (directory != null && directory.exists() && directory.isDirectory() && directory.canRead()) {
                File[] files = directory.listFiles();
                if (files == null) {
                    return;
                }
                for (File file : files) {
                    loadPlaylistFile(file, false);
                }
                List<File> order = PlaylistFiles.readFileList(new File(getPlaylistsDir(false).getParentFile(), "playlists.properties"));
                if (order != null && !order.isEmpty()) {
                    ArrayList<File> sorted = new ArrayList<>();
                    for (File file : order) {
                        if (!playlistFiles.contains(file)) {
                            continue;
                        }
                        sorted.add(file);
                        playlistFiles.remove(file);
                    }
                    sorted.addAll(playlistFiles);
                    playlistFiles = sorted;
                }
            }
        } catch (Exception e) {}
    }

    public FolderListHelper createFolderListHelper() {
        return FolderListHelper.create(appContext, this);
    }

    /**
     * Fills the fields from the default SharedPreferences, migrates legacy keys, and rebuilds the
     * audio roots, seek buttons and equalizer presets. It then applies effects and updates the
     * folder mode flags. needsSave records any change that must be written back, and
     * savePreferences runs once at the end if there was one.
     */
    public void loadPreferences() {
        // The equalizer layout is read before the presets below, which need the band count, the
        // range and the default levels.
        if (!equalizerInitialized && equalizerSupported) {
            initEqualizer();
            equalizerInitialized = true;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());
        fontSize = prefs.getInt("fontSize", 18);
        showSeekbar = prefs.getBoolean("showSeekbar", true);
        showSeekButtons = prefs.getBoolean("showSeekButtons", false);
        backlightSetting = prefs.getInt("backlightSetting", 1);
        shuffleMode = prefs.getInt("shuffleSetting", 0);
        sleepTimerMode = prefs.getInt("sleepTimerMode", 0);
        sleepTimerSeconds = prefs.getInt("sleepTimerSeconds", 0);
        backButtonExits = prefs.getBoolean("backButtonExits", true);
        resumeAfterCall = prefs.getBoolean("resumeAfterCall", false);
        resumeAfterHeadsetPlug = prefs.getBoolean("resumeAfterHeadsetPlug", false);
        resumeAfterBluetoothConnect = prefs.getBoolean("resumeAfterBluetoothConnect", false);
        audioFocus = prefs.getString("audioFocus", "pause");
        endOfFolderBehavior = prefs.getString("endOfFolderBehavior", "next_folder");
        headphoneUnplugBehavior = prefs.getString("headphoneUnplugBehavior", "pause");
        folderSorting = prefs.getInt("folderSorting", 0);
        reverseFolderSorting = prefs.getBoolean("reverseFolderSorting", false);
        fileSorting = prefs.getInt("fileSorting", 0);
        reverseFileSorting = prefs.getBoolean("reverseFileSorting", false);
        hideTrackDetails = prefs.getBoolean("hideTrackDetails", false);
        hideFolderDetails = prefs.getBoolean("hideFolderDetails", false);
        useSystemLockscreenWidget = prefs.getBoolean("useSystemLockscreenWidget", true);
        autoplayFolder = prefs.getBoolean("autoplayFolder", true);
        autoplayFile = prefs.getBoolean("autoplayFile", true);
        autostartLastPlayedFile = prefs.getBoolean("autostartLastPlayedFile", false);
        useCustomAudioFolders = prefs.getBoolean("useCustomAudioFolders", true);
        detectNewAudioRootFolders = prefs.getBoolean("detectNewAudioRootFolders", true);
        marketDialogStatus = prefs.getInt("marketDialogStatus", 0);
        inviteFriendsDialogStatus = prefs.getInt("inviteFriendsDialogStatus", 0);
        advancedEffectsEnabled = prefs.getBoolean("globalAdvancedEffectsEnabled", false);
        hz432Enabled = prefs.getBoolean("global432HzEffectEnabled", false);
        globalPitchCorrectionEnabled = prefs.getBoolean("globalPitchCorrectionEnabled", true);
        playbackSpeed = prefs.getFloat("globalPlaybackSpeed", 1.0F);
        preampFactor = prefs.getFloat("globalPreampFactor", 1.0F);
        eqEnabled = prefs.getBoolean("eqEnabled", false);
        activePresetName = prefs.getString("activePresetName", "Custom1");
        reverbActive = prefs.getBoolean("reverbActive", false);
        effectsWarningShown = prefs.getBoolean("effectsWarningShown", false);
        advancedEffectsWarningShown = prefs.getBoolean("advancedEffectsWarningShown", false);
        virtualizerValue = prefs.getInt("virtualizerValue", 0);
        balance = prefs.getInt("balance", 0);
        disableViewPagerSwipeGesture = prefs.getBoolean("disableViewPagerSwipeGesture", false);
        showCoverInCarControls = prefs.getBoolean("showCoverInCarControls", true);
        // Any stored string other than "flat" means the explorer view.
        viewMode = !prefs.getString("viewMode2", "explorer").equals("flat") ? 1 : 0;
        lastPlayedFolderPath = prefs.getString("lastPlayedFolder", "");
        groupByAudioFolders = prefs.getBoolean("groupByAudioFolders", true);
        saveShuffleModeOfAudioFolders = prefs.getBoolean("saveShuffleModeOfAudioFolders", false);
        emulateAndroidPlayerBroadcasts = prefs.getBoolean("emulateAndroidPlayerBroadcasts", true);
        alwaysShowFilenamesInWidgets = prefs.getBoolean("alwaysShowFilenamesInWidgets", false);
        autoSwitchToCarSportsModeWired = prefs.getBoolean("autoSwitchToCarSportsModeWired", false);
        autoSwitchToCarSportsModeBluetooth = prefs.getBoolean("autoSwitchToCarSportsModeBluetooth", false);
        autoSwitchToCarSportsModeAtStartup = prefs.getBoolean("autoSwitchToCarSportsModeAtStartup", false);
        carModeTitleTextType = prefs.getString("carModeTitleTextType", "changing");
        allowVolumeGesture = prefs.getBoolean("allowVolumeGesture", true);
        allowBalanceGesture = prefs.getBoolean("allowBalanceGesture", false);
        retraceTime = prefs.getString("retraceTime", "0");
        preferFolderImageCarMode = prefs.getBoolean("preferFolderImageCarMode", false);
        extractCoversFromAudioFiles = prefs.getBoolean("extractCoversFromAudioFiles", true);
        boolean needsSave;
        // "system" needs Android 10. On older versions it is replaced with "light" and saved.
        if ((colorScheme = prefs.getString("colorScheme", "light")).equals("system")
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            colorScheme = "light";
            needsSave = true;
        } else {
            needsSave = false;
        }
        multipleLines = prefs.getBoolean("multipleLines", false);
        compactList = prefs.getBoolean("compactList", false);
        darkFileIcon = prefs.getBoolean("darkFileIcon", true);
        startPlayerRemotely = prefs.getBoolean("startPlayerRemotely", true);
        forwardCoverImages = prefs.getBoolean("forwardCoverImages", true);
        rootFoldersScanned = prefs.getBoolean("rootFoldersScanned", false);
        useSystemNotification = prefs.getBoolean("useSystemNotification", false);
        xiaomiSystemNotificationChecked = prefs.getBoolean("xiaomiSystemNotificationChecked", false);
        showSearchActionButton = prefs.getBoolean("showSearchActionButton", true);
        showShareActionButton = prefs.getBoolean("showShareActionButton", true);
        showFavoriteActionButton = prefs.getBoolean("showFavoriteActionButton", true);
        showMultiselectActionButton = prefs.getBoolean("showMultiselectActionButton", false);
        showNotificationCloseButton = prefs.getBoolean("showNotificationCloseButton", true);
        showNotificationIconOrCover = prefs.getBoolean("showNotificationIconOrCover", true);
        showNotificationTrack = prefs.getBoolean("showNotificationTrack", true);
        showNotificationArtist = prefs.getBoolean("showNotificationArtist", true);
        showNotificationAlbum = prefs.getBoolean("showNotificationAlbum", true);
        showNotificationPreviousTrackButton = prefs.getBoolean("showNotificationPreviousTrackButton", true);
        showNotificationNextTrackButton = prefs.getBoolean("showNotificationNextTrackButton", true);
        showNotificationSeekButtons = prefs.getBoolean("showNotificationSeekButtons", false);
        showNotificationFavoriteButton = prefs.getBoolean("showNotificationFavoriteButton", false);
        showFavoritesInFolderList = prefs.getBoolean("showFavoritesInFolderList", true);
        showPlaylistsInFolderList = prefs.getBoolean("showPlaylistsInFolderList", true);
        showAddRootFolderButton = prefs.getBoolean("showAddRootFolderButton", true);
        showAddPlaylistButton = prefs.getBoolean("showAddPlaylistButton", true);
        mediatekSeekWorkaround = prefs.getBoolean("mediatekSeekWorkaround", false);
        folderProgress = prefs.getString("folderProgress", "save_and_show_dot");
        showDeleteMenuItem = prefs.getBoolean("showDeleteMenuItem", true);
        gaplessPlayback = prefs.getBoolean("gaplessPlayback", false);
        markFavoritesInListView = prefs.getBoolean("markFavoritesInListView", false);
        // The stored repeat state is read only when saving it is enabled; otherwise repeatMode
        // keeps its current value.
        if (saveRepeatMode = prefs.getBoolean("saveRepeatMode", false)) {
            repeatMode = prefs.getBoolean("repeatMode", false);
        }
        showLastPlayedFolderAfterStartup = prefs.getBoolean("showLastPlayedFolderAfterStartup", false);
        disableEqualizer = prefs.getBoolean("disableEqualizer", false);
        // When only the old combined key exists, the equalizer screen flag is taken from it.
        if (!prefs.contains("disableEqualizerScreen") && prefs.contains("disableEqualizer")) {
            disableEqualizerScreen = prefs.getBoolean("disableEqualizer", false);
        } else {
            disableEqualizerScreen = prefs.getBoolean("disableEqualizerScreen", false);
        }
        disablePlayingNowScreen = prefs.getBoolean("disablePlayingNowScreen", false);
        disableCarSportsScreen = prefs.getBoolean("disableCarSportsScreen", false);
        // Also copies the value into the static hideFileExtensionGlobal.
        hideFileExtensionGlobal = hideFileExtension = prefs.getBoolean("hideFileExtension", false);
        musicianMode = prefs.getString("musicianMode2", "off");
        listViewAdType = ListViewAdType.valueOf(prefs.getString("listViewAdType", ListViewAdType.UNSET.toString()));
        showCoverForTracks = prefs.getString("showCoverForTracks", "none");
        crashreportsDisabled = prefs.getBoolean("crashreportsDisabled", false);
        gdprInitialized = prefs.getBoolean("isGdprInitialized", false);
        euUserStatus = prefs.getInt("isEuUser", 0);
        savedConsentStatus = prefs.getString("savedConsentStatus", ConsentStatus.UNKNOWN.toString());
        releaseMediaPlayer = prefs.getBoolean("releaseMediaPlayer", false);
        useInternalDecoders = prefs.getBoolean("useInternalDecoders", false);
        widgetTransparency = prefs.getInt("widgetTransparency", 25);
        locale = prefs.getString("locale", "system");
        resumeHomescreenShortcuts = prefs.getBoolean("resumeHomescreenShortcuts", true);
        disableMediaDatabaseCache = prefs.getBoolean("disableMediaDatabaseCache", false);
        playlistMigrationDone = prefs.getBoolean("playlistMigrationAndroid10Done", false);
        // Outside the donate edition the flag is always true.
        if (isDonateVersion) {
            fullVersionPrefsImported = prefs.getBoolean("fullVersionPrefsImported", false);
        } else {
            fullVersionPrefsImported = true;
        }
        interstitialsActive = prefs.getBoolean("interstitialsActive", interstitialsActive);
        try {
            // A retrace time that is not an integer leaves retraceTimeSeconds as it was.
            retraceTimeSeconds = Integer.parseInt(retraceTime);
        } catch (NumberFormatException e) {}
        // Migration of older preference keys
        if (prefs.contains("autoSwitchToCarSportsMode")) {
            autoSwitchToCarSportsModeWired = prefs.getBoolean("autoSwitchToCarSportsMode", false);
            autoSwitchToCarSportsModeBluetooth = prefs.getBoolean("autoSwitchToCarSportsMode", false);
            needsSave = true;
        }
        // An int viewMode key overrides the string just read; the clear in savePreferences then
        // removes the old key.
        if (prefs.contains("viewMode")) {
            viewMode = prefs.getInt("viewMode", 1);
            needsSave = true;
        }
        if (prefs.contains("virtualizerEnabled")) {
            // The old on/off virtualizer becomes strength 1000 when on; off keeps the stored
            // value.
            if (prefs.getBoolean("virtualizerEnabled", false)) {
                virtualizerValue = 1000;
            }
            needsSave = true;
        }
        if (prefs.contains("musicianMode") && prefs.getBoolean("musicianMode", false)) {
            musicianMode = "endOfTrack";
            needsSave = true;
        }
        // Version stored by the last savePreferences, or -1 when none; it decides the upgrade
        // flags below.
        int previousVersionCode = prefs.getInt("appVersionCode", -1);
        boolean showExitAdsDefault;
        // A stored isVersion51Upgrade wins. Otherwise, no stored version or one above 51 means no
        // upgrade and exit ads on by default, while versions up to 51 mean an upgrade with them
        // off. e.g. stored 40 gives true and false, 60 gives false and true.
        if (prefs.contains("isVersion51Upgrade")) {
            if (!(isVersion51Upgrade = prefs.getBoolean("isVersion51Upgrade", false))) {
                showExitAdsDefault = true;
            } else {
                showExitAdsDefault = false;
            }
        } else if (previousVersionCode == -1) {
            isVersion51Upgrade = false;
            showExitAdsDefault = true;
        } else if (previousVersionCode > 51) {
            isVersion51Upgrade = false;
            showExitAdsDefault = true;
        } else {
            isVersion51Upgrade = true;
            showExitAdsDefault = false;
        }
        boolean keepBug = keepUseCustomFolderBug = prefs.getBoolean("keepUseCustomFolderBug", false);
        // Users from versions 2 to 293 in the explorer view with custom folders off keep the older
        // folder mode rule. This is recorded once and saved.
        if (previousVersionCode > 1 && previousVersionCode < 294 && viewMode == 1 && !useCustomAudioFolders && !keepBug) {
            keepUseCustomFolderBug = true;
            needsSave = true;
        }
        // An old handleAudioFocus value of false becomes "ignore".
        if (prefs.contains("audioFocus") && !prefs.getBoolean("handleAudioFocus", true)) {
            audioFocus = "ignore";
            needsSave = true;
        }
        showExitAdsUser = prefs.getBoolean("showExitAdsUser", showExitAdsDefault);
        // Defaults: button 1 goes back 5 percent, 2 back 5 seconds, 3 forward 5 seconds and 4
        // forward 5 percent, using the p and s units.
        seekButton1Config = prefs.getString("seekButton1", "-;5;p");
        seekButton2Config = prefs.getString("seekButton2", "-;5;s");
        seekButton3Config = prefs.getString("seekButton3", "+;5;s");
        seekButton4Config = prefs.getString("seekButton4", "+;5;p");
        // Saving once writes the parsed seek fields for installs that never stored them.
        if (!prefs.contains("seekButton1Forward")) {
            needsSave = true;
        }
        parseSeekButtonConfigs();
        // Legacy single values replace the configs: seconds rewrite buttons 2 and 3, percentages
        // rewrite buttons 1 and 4. e.g. seekButtonSeconds 10 gives "-;10;s" and "+;10;s".
        int seekSeconds = prefs.getInt("seekButtonSeconds", -1);
        int seekPercentage = prefs.getInt("seekButtonPercentage", -1);
        if (seekSeconds > -1) {
            seekButton2Config = "-;" + seekSeconds + ";s";
            seekButton3Config = "+;" + seekSeconds + ";s";
            parseSeekButtonConfigs();
            needsSave = true;
        }
        if (seekPercentage > -1) {
            seekButton1Config = "-;" + seekPercentage + ";p";
            seekButton4Config = "+;" + seekPercentage + ";p";
            parseSeekButtonConfigs();
            needsSave = true;
        }
        audioRootFolders = new ArrayList<>();
        shuffleModeByRootFolder = new HashMap<>();
        // Reads up to 500 numbered roots, stopping at the first empty one, each with its shuffle
        // mode or 0.
        for (int i = 0; i < 500; i++) {
            String folder = prefs.getString("audioRootFolder_" + i, "");
            if (folder.length() <= 0) {
                break;
            }
            audioRootFolders.add(folder);
            Integer mode = prefs.getInt("audioRootFolderShuffleMode_" + i, 0);
            shuffleModeByRootFolder.put(folder, mode);
        }
        // -1 means no favorites mode is stored.
        int favoritesShuffleMode = prefs.getInt("favoritesShuffleMode", -1);
        if (favoritesShuffleMode != -1) {
            shuffleModeByRootFolder.put(FileItem.favoritesView.getAbsolutePath(), favoritesShuffleMode);
        }
        // Falls back to the old single-root key when no numbered roots exist.
        if (audioRootFolders.size() == 0) {
            String folder = prefs.getString("audioRootFolder", "");
            if (folder.length() > 0) {
                audioRootFolders.add(folder);
            }
        }
        removedRootFolders = new HashSet<>();
        for (int i = 0; i < 500; i++) {
            String folder = prefs.getString("removedRootFolder_" + i, "");
            if (folder.length() <= 0) {
                break;
            }
            removedRootFolders.add(folder);
        }
        // Adds to the set created in the constructor without clearing it first.
        for (int i = 0; i < 500; i++) {
            String folder = prefs.getString("foldersToBeScanned_" + i, "");
            if (folder.length() <= 0) {
                break;
            }
            foldersToBeScanned.add(new File(folder));
        }
        folderToBeShownAfterStartup = prefs.getString("folderToBeShownAfterStartup", "");
        startupFolderScrollIndex = prefs.getInt("folderToBeShownAfterStartupScrollIndex", 0);
        // Presets are read only for 1 to 19 bands. Integer.MIN_VALUE marks a missing band, and one
        // missing band discards that whole preset.
        int bandCount = eqBandCount;
        if (bandCount > 0 && bandCount < 20) {
            customPreset1 = new short[bandCount];
            for (int band = 0; band < eqBandCount; band++) {
                int level = prefs.getInt("eqCustomPreset1_" + band, Integer.MIN_VALUE);
                if (level == Integer.MIN_VALUE) {
                    customPreset1 = null;
                    break;
                }
                customPreset1[band] = (short) level;
            }
            customPreset2 = new short[eqBandCount];
            for (int band = 0; band < eqBandCount; band++) {
                int level = prefs.getInt("eqCustomPreset2_" + band, Integer.MIN_VALUE);
                if (level == Integer.MIN_VALUE) {
                    customPreset2 = null;
                    break;
                }
                customPreset2[band] = (short) level;
            }
            customPreset3 = new short[eqBandCount];
            for (int band = 0; band < eqBandCount; band++) {
                int level = prefs.getInt("eqCustomPreset3_" + band, Integer.MIN_VALUE);
                if (level == Integer.MIN_VALUE) {
                    customPreset3 = null;
                    break;
                }
                customPreset3[band] = (short) level;
            }
            customPreset4 = new short[eqBandCount];
            for (int band = 0; band < eqBandCount; band++) {
                int level = prefs.getInt("eqCustomPreset4_" + band, Integer.MIN_VALUE);
                if (level == Integer.MIN_VALUE) {
                    customPreset4 = null;
                    break;
                }
                customPreset4[band] = (short) level;
            }
        }
        // Only the first load in the process lets the disable option switch equalizer support off.
        if (disableEqualizer && !preferencesLoaded) {
            equalizerSupported = false;
        }
        // Presets are built once per instance; later loads keep the existing list.
        if (eqPresets == null && equalizerSupported) {
            eqPresets = EqualizerPresets.buildPresets(appContext, eqBandCenters, eqMinLevel, eqMaxLevel, eqDefaultLevels,
                    customPreset1, customPreset2, customPreset3, customPreset4);
        }
        // Null when no preset has the stored name.
        currentPreset = findPresetByName(activePresetName);
        PlayerService.applyEffects();
        updateFolderModeFlags();
        // A device check switches to the system notification once. Version 405 turns it off again
        // on other devices.
        if (!xiaomiSystemNotificationChecked && DeviceQuirks.getInstance().isXiaomiDevice()) {
            useSystemNotification = true;
            xiaomiSystemNotificationChecked = true;
            needsSave = true;
        }
        if (previousVersionCode == 405 && !DeviceQuirks.getInstance().isXiaomiDevice()) {
            useSystemNotification = false;
            needsSave = true;
        }
        if (needsSave) {
            savePreferences();
        }
        preferencesLoaded = true;
    }

    /**
     * Builds fresh per-root settings for each saved root from "root_folder_settings", with
     * defaults off, off, on, 1.0 and 1.0. Must run after loadPreferences has filled
     * audioRootFolders.
     */
    public void loadRootFolderSettings() {
        rootFolderSettings = new HashMap<>();
        SharedPreferences prefs = appContext.getSharedPreferences("root_folder_settings", Context.MODE_PRIVATE);
        for (String rootFolder : audioRootFolders) {
            RootFolderSettings settings = new RootFolderSettings();
            settings.advancedEffectsEnabled = prefs.getBoolean(String.format("%s_advanced_effects_enabled", rootFolder), false);
            settings.hz432ModeEnabled = prefs.getBoolean(String.format("%s_432_hz_mode_enabled", rootFolder), false);
            settings.pitchCorrectionEnabled = prefs.getBoolean(String.format("%s_pitch_correction_enabled", rootFolder), true);
            settings.playbackSpeed = prefs.getFloat(String.format("%s_playback_speed", rootFolder), 1.0F);
            settings.preampFactor = prefs.getFloat(String.format("%s_preamp_factor", rootFolder), 1.0F);
            rootFolderSettings.put(rootFolder, settings);
        }
    }

    /**
     * Returns the entry to play once the current track's folder ends. From favorites it is
     * favorites again. From a playlist it is the next playlist, wrapping to the first after the
     * last, or the current one when no next is found. Otherwise it is the folder after the track's
     * folder in the root's list, wrapping to the first. Null when nothing fits.
     */
    public FileItem getNextFolder() {
        if (currentTrack == null) {
            return null;
        }
        if (playingFromFavorites) {
            return favoritesEntry;
        }
        boolean fromPlaylist = playingFromPlaylist;
        if (fromPlaylist) {
            FileItem playlist = currentPlaylist;
            if (playlist != null) {
                FileItem playlists = playlistsEntry;
                if (playlists != null) {
                    int index = playlists.folders.indexOf(playlist.folder);
                    // The current playlist is kept when it is the only one or cannot be found;
                    // from the last of several it wraps to index 0.
                    if (playlistsEntry.folders.size() <= 1 || index != playlistsEntry.folders.size() - 1) {
                        if (index >= 0) {
                            int size = playlistsEntry.folders.size();
                            int nextIndex = index + 1;
                            if (size > nextIndex) {
                                FileItem next = findFolderItem(playlistsEntry.folders.get(nextIndex), false);
                                if (next != null) {
                                    return next;
                                }
                                return currentPlaylist;
                            }
                        }
                        return currentPlaylist;
                    }
                    FileItem first = findFolderItem(playlistsEntry.folders.get(0), false);
                    if (first != null) {
                        return first;
                    }
                }
            }
        }
        File parentFile = currentTrack.folder.getParentFile();
        if (parentFile == null) {
            return null;
        }
        // Without a root, the explorer view uses "/" and the flat view uses the primary storage.
        File root = currentRootFolder;
        if (root == null) {
            if (viewMode == 1) {
                root = new File("/");
            } else {
                root = new File(externalStorageDirectory.getAbsolutePath());
            }
        }
        List<File> folders;
        // The flat view takes the folder list of the root's audio entry, or of the flat root. The
        // explorer view builds the root's child list synchronously when it is missing.
        if (viewMode == 0) {
            if (audioFolderMode && audioRootFolderEntries.containsKey(root)) {
                folders = audioRootFolderEntries.get(root).folders;
            } else {
                folders = rootFolderEntry.folders;
            }
        } else {
            Map<File, List<File>> childFolders = childFoldersByFolder;
            if (childFolders == null || !childFolders.containsKey(root)) {
                folderScanner.cacheMediaFolders(root);
            }
            Map<File, List<File>> loadedChildFolders = childFoldersByFolder;
            if (loadedChildFolders == null) {
                return null;
            }
            folders = loadedChildFolders.get(root);
        }
        if (folders == null) {
            return null;
        }
        int index = folders.indexOf(parentFile);
        if (index == -1) {
            // Wait up to six seconds for a running child folder scan
            FolderListThread thread = folderListThread;
            if (thread != null && thread.running) {
                for (int i = 0; i < 24; i++) {
                    try {
                        Thread.sleep(250L);
                    } catch (InterruptedException e) {}
                    folders = childFoldersByFolder.get(root);
                    index = folders == null ? -1 : folders.indexOf(parentFile);
                    if (index != -1) {
                        break;
                    }
                }
            }
        }
        if (index < 0) {
            return null;
        }
        int nextIndex = index + 1;
        // e.g. folders [A, B, C] with the track in C gives A.
        return getFolderItem(folders.get(nextIndex < folders.size() ? nextIndex : 0));
    }

    /**
     * Picks the next track under shuffle. Mode 0 gives null. Mode 1, and mode 3 while playing
     * favorites or a playlist, take the containing list's next file in order. Modes 2, 3 and 4
     * draw from the shuffled list of all tracks, the current root or the shuffle folder. Any other
     * mode returns the current track.
     */
    public FileItem getNextShuffleTrack() {
        int mode = getShuffleMode();
        if (mode == 0) {
            return null;
        }
        if (getShuffleMode() != 1 && (!playingFromFavorites || mode != 3) && (!playingFromPlaylist || mode != 3)) {
            if (mode != 2 && mode != 3 && mode != 4) {
                return currentTrack;
            }
            File folder;
            if (mode == 2) {
                folder = new File("/");
            } else if (mode == 3) {
                File root = currentRootFolder;
                Map<File, List<File>> tracks;
                if (root == null || (tracks = tracksByFolder) == null || !tracks.containsKey(root)) {
                    return null;
                }
                folder = currentRootFolder;
            } else if (mode == 4) {
                FileItem shuffleFolder = shuffleFolderEntry;
                Map<File, List<File>> tracks;
                File shuffleFile;
                if (shuffleFolder == null || (tracks = tracksByFolder) == null || (shuffleFile = shuffleFolder.folder) == null
                        || !tracks.containsKey(shuffleFile)) {
                    return null;
                }
                folder = shuffleFolderEntry.folder;
            } else {
                folder = null;
            }
            if (folder == null) {
                return null;
            }
            List<File> list = getShuffleList(folder, false);
            if (list != null && list.size() >= 1) {
                // At the end of the list a new shuffle starts at index 0; e.g. with 8 tracks,
                // index 8 triggers a reshuffle.
                if (shuffleIndex >= list.size()) {
                    try {
                        list = getShuffleList(folder, true);
                    } catch (Exception e) {}
                    shuffleIndex = 0;
                }
                if (list == null) {
                    return currentTrack;
                }
                File track = list.get(shuffleIndex++);
                if (track == null) {
                    return currentTrack;
                }
                // Each drawn track is recorded as recent, so later shuffleAndTrim passes may drop
                // it.
                trackRecentFile(track);
                FileItem item = folderMap.get(track);
                // For a drawn file without an entry, its parent folder is loaded and the file is
                // looked up again. If it is still missing, the current track is returned.
                if ((item == null && getFolderItem(track.getParentFile()) != null ? folderMap.get(track) : item) == null) {
                    return currentTrack;
                }
                FileItem result = folderMap.get(track);
                return result == null ? currentTrack : result;
            }
            return null;
        }
        FileItem track = currentTrack;
        if (track != null && track.parentFolder != null) {
            // The containing list is favorites, the current playlist or the track's parent folder;
            // see resolveFolderItem.
            FileItem folder = resolveFolderItem(track);
            if (folder == null) {
                return null;
            }
            File next = folder.nextFile(currentTrack, this);
            return folderMap.get(next);
        }
        return null;
    }

    // PlaybackQueue holds no tracks yet
    public int queueLength() {
        return 0;
    }

    public void notifyMultiselectionChanged() {
        sendMessage(HandlerMessage.MULTISELECTION_CHANGED);
    }

    public FileItem getParentItem(FileItem item) {
        if (item != null) {
            File file = item.folder;
            if (file != null) {
                return getParentFolderItem(file);
            }
        }
        return null;
    }

    /**
     * Queues an empty message on each registered Handler, with the ordinal as what. Each Handler
     * runs it on its own looper thread.
     */
    public void sendMessage(HandlerMessage type) {
        if (handlers == null) {
            return;
        }
        synchronized (handlerLock) {
            for (Handler handler : handlers) {
                handler.sendEmptyMessage(type.ordinal());
            }
        }
    }

    /**
     * Returns the entry to show when moving up from item. Favorites and playlists go to the
     * grouped or flat root, a playlist goes to playlistsEntry, and "/" returns itself. In grouped
     * audio mode, roots and items directly below the grouped view go to the grouped entry, and
     * other folders to their current root's entry. A flat non-grouped folder goes to the flat
     * root. A result that is missing with reload set, or not fully loaded, is loaded from item's
     * file parent.
     */
    public FileItem getNavigationParent(FileItem item, boolean reload) {
        if (item != null) {
            File file = item.folder;
            if (file != null) {
                if (!item.isFavorites && !item.isPlaylists) {
                    if (item.mode == 3) {
                        return playlistsEntry;
                    }
                } else {
                    if (viewMode == 0) {
                        if (audioFolderMode) {
                            return audioRootsEntry;
                        }
                        return rootFolderEntry;
                    }
                    if (audioFolderMode) {
                        return audioRootsEntry;
                    }
                }
                if (file.getParentFile() == null) {
                    return item;
                }
                File parentFile = item.folder.getParentFile();
                if (groupByAudioFolders && audioRootsEntry != null && item.mode != 2 && audioFolderMode
                        && (viewMode == 0 || item.isAudioRoot)) {
                    File parent = item.parentFolder;
                    if (parent != null && currentRootFolder != null && (item.isAudioRoot || parent.equals(FileItem.groupedView))) {
                        return audioRootsEntry;
                    }
                    parentFile = currentRootFolder;
                    if (parentFile == null) {
                        parentFile = item.parentFolder;
                    }
                } else if (viewMode == 0 && item.mode != 2) {
                    return rootFolderEntry;
                }
                FileItem result = null;
                if (audioFolderMode && viewMode == 0) {
                    result = audioRootFolderEntries.get(parentFile);
                }
                if (result == null) {
                    result = folderMap.get(parentFile);
                }
                return result == null && reload || result != null && !result.showItemCounts_
                        ? getFolderItem(item.folder.getParentFile()) : result;
            }
        }
        return item;
    }

    /**
     * Same as sendMessage, with arg in arg1. Each Handler gets its own Message from
     * Message.obtain, since a Message can be queued only once.
     */
    public void sendMessageWithArg(HandlerMessage type, int arg) {
        if (handlers == null) {
            return;
        }
        synchronized (handlerLock) {
            Iterator<Handler> iterator = handlers.iterator();
            while (iterator.hasNext()) {
                Message message = Message.obtain();
                message.what = type.ordinal();
                message.arg1 = arg;
                iterator.next().sendMessage(message);
            }
        }
    }

    /**
     * handlers is a Set, so registering the same Handler twice has no effect.
     */
    public void addHandler(Handler handler) {
        if (handler != null && handlers != null) {
            synchronized (handlerLock) {
                handlers.add(handler);
            }
        }
    }

    /**
     * Returns the list a track plays from. That is favorites when playing from favorites and the
     * track is one, or the current playlist when it contains the track. Otherwise it is the
     * track's parent folder entry, loaded when needed.
     */
    public FileItem resolveFolderItem(FileItem item) {
        if (item != null && item.folder != null) {
            if (playingFromFavorites && favoritesEntry != null && isInFavorites(item)) {
                return favoritesEntry;
            }
            if (playingFromPlaylist) {
                FileItem playlist = currentPlaylist;
                if (playlist != null && isInPlaylist(item, playlist)) {
                    return currentPlaylist;
                }
            }
            return getParentFolderItem(item.folder);
        }
        return null;
    }

    /**
     * Same as sendMessage, with item in obj; every Handler gets the same item object.
     */
    public void sendMessageWithObject(HandlerMessage type, FileItem item) {
        if (handlers == null) {
            return;
        }
        synchronized (handlerLock) {
            Iterator<Handler> iterator = handlers.iterator();
            while (iterator.hasNext()) {
                Message message = Message.obtain();
                message.what = type.ordinal();
                message.obj = item;
                iterator.next().sendMessage(message);
            }
        }
    }

    public boolean addToPlaylist(String name, List<FileItem> items, boolean addFilesOfFirstItem, PlayerService service) {
        FileItem playlist = folderMap.get(new File("playlist://" + name));
        // Multiselect is turned off even when nothing gets added.
        if (instance.multiselectActive) {
            sendMessage(HandlerMessage.DISABLE_MULTISELECT);
        }
        if (playlist != null && playlist.files != null && items != null && items.size() != 0 && items.get(0) != null) {
            if (addFilesOfFirstItem) {
                if (items.get(0).files == null || items.get(0).files.size() <= 0) {
                    return false;
                }
                for (File file : items.get(0).files) {
                    if (playlist.files.contains(file)) {
                        continue;
                    }
                    playlist.files.add(file);
                    playlist.orderedFiles.add(file);
                    if (playlist.isFavorites) {
                        favoriteFiles.add(file);
                        FileItem track = findFolderItem(file, false);
                        if (track != null) {
                            track.isPlayable = true;
                        }
                    }
                }
            } else {
                for (FileItem item : items) {
                    if (item != null && !playlist.files.contains(item.folder)) {
                        playlist.files.add(item.folder);
                        playlist.orderedFiles.add(item.folder);
                        if (playlist.isFavorites) {
                            favoriteFiles.add(item.folder);
                            item.isPlayable = true;
                        }
                    }
                }
            }
            // Favorites are saved to the parent of the playlists folder and other playlists into
            // it, matching where each is loaded from.
            PlaylistFiles.savePlaylist(playlist, getPlaylistsDir(playlist.isFavorites));
            playlist.updateInfo();
            FileItem current = currentPlaylist;
            // Editing the playing playlist makes the player pick its next track again.
            if (current != null && current.folder.equals(playlist.folder) && service != null) {
                service.resetNextTrack();
            }
            return true;
        }
        return false;
    }

    /**
     * Null for null input and for "/"; otherwise the cached or newly loaded parent entry.
     */
    public FileItem getParentFolderItem(File file) {
        if (file == null) {
            return null;
        }
        if (file.getParentFile() == null) {
            return null;
        }
        return getOrCreateFolderItem(file.getParentFile(), false);
    }

    /**
     * Like sendMessage, but delivered after delayMs milliseconds, e.g. STARTUP_COMPLETE 500 ms
     * after the first library load.
     */
    public void sendMessageAfterDelay(HandlerMessage type, int delayMs) {
        if (handlers == null) {
            return;
        }
        synchronized (handlerLock) {
            for (Handler handler : handlers) {
                handler.sendEmptyMessageDelayed(type.ordinal(), delayMs);
            }
        }
    }

    /**
     * Restarts the details thread if it ended after its idle timeout, then queues item unless an
     * equal item is already waiting; contains scans the whole queue.
     */
    public void queueFolderDetails(FileItem item) {
        if (item != null) {
            if (!folderDetailsThread.isAlive()) {
                (folderDetailsThread = new FolderDetailsThread()).setPriority(2);
                folderDetailsThread.start();
            }
            if (!folderDetailsQueue.contains(item)) {
                folderDetailsQueue.add(item);
            }
        }
    }

    /**
     * Adds one item to favorites, marks it checked and asks the UI to refresh the notification,
     * the favorite buttons and the visible rows.
     */
    public void addToFavorites(FileItem item, PlayerService service) {
        if (item == null) {
            return;
        }
        List<FileItem> items = new ArrayList<>();
        items.add(item);
        addToPlaylist(favoritesPlaylistName, items, false, service);
        item.isChecked = true;
        sendMessage(HandlerMessage.UPDATE_NOTIFICATION);
        sendMessage(HandlerMessage.UPDATE_FAVORITES_BUTTONS);
        sendMessage(HandlerMessage.REFRESH_VISIBLE_LIST_ITEMS);
    }

    /**
     * Per-root pitch correction flag, resolved like is432HzEnabled; always true below Jelly Bean.
     */
    public boolean isPitchCorrectionEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return true;
        }
        if (useCustomAudioFolders && currentRootFolder != null) {
            ArrayList<String> roots = audioRootFolders;
            if (roots != null && roots.size() != 0) {
                RootFolderSettings settings = rootFolderSettings.get(currentRootFolder.getAbsolutePath());
                if (settings == null) {
                    settings = new RootFolderSettings();
                    rootFolderSettings.put(currentRootFolder.getAbsolutePath(), settings);
                }
                return settings.pitchCorrectionEnabled;
            }
        }
        return globalPitchCorrectionEnabled;
    }

    /**
     * True for "endOfTrack" and "selectionAndEndOfTrack"; isMusicianModeSelection below covers
     * "selectionOfTrack" and the same combined value.
     */
    public boolean isMusicianModeEndOfTrack() {
        return musicianMode.equals("endOfTrack") || musicianMode.equals("selectionAndEndOfTrack");
    }

    /**
     * Moves file to the front of recentFiles and stores it with the current time. Past
     * RecentFilesDatabase.MAX_ENTRIES, the database is pruned and the oldest list entry dropped.
     * Errors are ignored.
     */
    public void trackRecentFile(File file) {
        if (file == null) {
            return;
        }
        try {
            recentFiles.remove(file);
            recentFiles.addFirst(file);
            recentFilesDatabase.add(file, System.currentTimeMillis());
            if (recentFiles.size() > RecentFilesDatabase.MAX_ENTRIES) {
                recentFilesDatabase.prune();
                recentFiles.removeLast();
            }
        } catch (Exception e) {}
    }

    /**
     * Per-root playback speed, resolved like is432HzEnabled but without the version check.
     */
    public float getPlaybackSpeed() {
        if (useCustomAudioFolders && currentRootFolder != null) {
            ArrayList<String> roots = audioRootFolders;
            if (roots != null && roots.size() != 0) {
                RootFolderSettings settings = rootFolderSettings.get(currentRootFolder.getAbsolutePath());
                if (settings == null) {
                    settings = new RootFolderSettings();
                    rootFolderSettings.put(currentRootFolder.getAbsolutePath(), settings);
                }
                return settings.playbackSpeed;
            }
        }
        return playbackSpeed;
    }

    public boolean isMusicianModeSelection() {
        return musicianMode.equals("selectionOfTrack") || musicianMode.equals("selectionAndEndOfTrack");
    }

    /**
     * Adds uri to the stored tree URIs and rewrites them as numbered keys from 1 in set order,
     * removing the legacy single key. apply stores asynchronously.
     */
    public void addTreeRootUri(String uri) {
        SharedPreferences prefs = appContext.getSharedPreferences("tree_root_uri_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> uris = getTreeRootUris();
        uris.add(uri);
        int index = 1;
        for (String treeUri : uris) {
            if (treeUri != null) {
                editor.putString("tree_root_uri_" + index, treeUri);
                index++;
            }
        }
        if (prefs.contains("tree_root_uri")) {
            editor.remove("tree_root_uri");
        }
        editor.apply();
    }

    /**
     * Decodes on every call. An Error during decoding, such as running out of memory, discards the
     * bytes, so later calls return null without retrying.
     */
    public Bitmap getCoverBitmap() {
        byte[] bytes = coverBytes;
        if (bytes != null) {
            try {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Error e) {
                coverBytes = null;
                return null;
            }
        }
        return null;
    }

    /**
     * Stores item under file. A track entry never replaces an existing key, while other entries
     * refresh their info first. Tracks in favoriteFiles get isPlayable, and with addToAllTracks
     * tracks also join allTracks.
     */
    public void putFolderItem(File file, FileItem item, boolean addToAllTracks) {
        if (item != null && file != null) {
            if (item.mode == 2 && folderMap.containsKey(file)) {
                return;
            }
            if (item.mode != 2) {
                item.updateInfo();
            } else if (favoriteFiles.contains(file)) {
                item.isPlayable = true;
            }
            folderMap.put(file, item);
            if (addToAllTracks && item.mode == 2) {
                try {
                    allTracks.add(file);
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Android 10 and later use the app-specific folder, older versions the shared one. parent
     * selects the folder that holds playlists.properties and the favorites file.
     */
    public File getPlaylistsDir(boolean parent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return getPlaylistsDirLegacy(parent);
        }
        return getPlaylistsDirModern(parent);
    }

    /**
     * Replaces the track list of folder; null arguments are ignored.
     */
    public void putTracksOfFolder(File folder, List<File> tracks) {
        if (folder != null && tracks != null) {
            if (tracksByFolder == null) {
                tracksByFolder = new HashMap<>();
            }
            tracksByFolder.put(folder, tracks);
        }
    }

    /**
     * Starts a background listing of folder's children in the explorer view, using "/" when folder
     * is null. An empty list claims the slot first, so a second call for the same folder returns
     * at once.
     */
    public void startFolderListThread(File folder) {
        if (viewMode == 0) {
            return;
        }
        if (folder == null) {
            folder = new File("/");
        }
        if (childFoldersByFolder.containsKey(folder)) {
            return;
        }
        ArrayList<File> folders = new ArrayList<>();
        childFoldersByFolder.put(folder, folders);
        (folderListThread = new FolderListThread(folder)).setPriority(Thread.MIN_PRIORITY);
        folderListThread.start();
    }

    /**
     * Resolves and caches the playlists folder before Android 10. It tries the shared folder
     * derived by cutting the app-specific path at the package segment, then
     * "MusicFolderPlayer/playlists" in the storage root. If neither is writable, it uses
     * "playlists" in the app-specific folder. Null on any exception.
     */
    public File getPlaylistsDirLegacy(boolean parent) {
        try {
            File directory = playlistsDir;
            if (directory != null) {
                if (parent) {
                    return directory.getParentFile();
                }
                return directory;
            }
            File externalFilesDir = appContext.getExternalFilesDir(null);
            File candidate;
            if (externalFilesDir != null
                    && externalFilesDir.getAbsolutePath().contains("/de.calbeto.musicfolderplayer")) {
                String path = externalFilesDir.getAbsolutePath();
                int index = path.indexOf("/de.calbeto.musicfolderplayer");
                File sharedDir = new File(path.substring(0, index), "MusicFolderPlayer/playlists");
                sharedDir.mkdirs();
                if (sharedDir.canWrite()) {
                    playlistsDir = sharedDir;
                    if (parent) {
                        return sharedDir.getParentFile();
                    }
                    return sharedDir;
                }
                candidate = new File(Environment.getExternalStorageDirectory(), "MusicFolderPlayer/playlists");
            } else {
                candidate = new File(Environment.getExternalStorageDirectory(), "MusicFolderPlayer/playlists");
            }
            candidate.mkdirs();
            if (!candidate.canWrite()) {
                candidate = new File(externalFilesDir, "playlists");
                candidate.mkdirs();
            }
            playlistsDir = candidate;
            if (parent) {
                return candidate.getParentFile();
            }
            return candidate;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Recomputes audioFolderMode. Flat view: custom roots, grouping and at least one root.
     * Explorer view: grouping and at least one root, plus custom roots when keepUseCustomFolderBug
     * is set. e.g. explorer view, custom off, grouping on and two roots gives true, or false with
     * the bug flag set.
     */
    public void updateFolderModeFlags() {
        int mode = viewMode;
        if (mode == 1) {
            audioFolderMode = (!keepUseCustomFolderBug || useCustomAudioFolders && groupByAudioFolders)
                    && groupByAudioFolders && audioRootFolders.size() > 0;
        } else {
            audioFolderMode = useCustomAudioFolders && groupByAudioFolders && audioRootFolders.size() > 0;
        }
    }

    /**
     * For Android 10 and later: "playlists" in the app-specific external folder, created when
     * missing and cached.
     */
    public File getPlaylistsDirModern(boolean parent) {
        File directory = playlistsDir;
        if (directory != null) {
            if (parent) {
                return directory.getParentFile();
            }
            return directory;
        }
        File externalFilesDir = appContext.getExternalFilesDir(null);
        File newDirectory = new File(externalFilesDir, "playlists");
        newDirectory.mkdirs();
        playlistsDir = newDirectory;
        if (parent) {
            return newDirectory.getParentFile();
        }
        return newDirectory;
    }

    /**
     * Removes a folder entry from both lists of parent and from folderMap; track entries are
     * ignored.
     */
    public void removeFolderEntry(FileItem item, FileItem parent) {
        if (item != null && parent != null && item.mode != 2) {
            List<File> folders = parent.folders;
            if (folders != null) {
                folders.remove(item.folder);
            }
            ArrayList<File> subfolders = parent.subfolderList;
            if (subfolders != null) {
                subfolders.remove(item.folder);
            }
            folderMap.remove(item.folder);
        }
    }

    /**
     * Deletes every file in the app's private files directory, as listed by Context.fileList.
     */
    public void deleteInternalFiles() {
        String[] files = appContext.fileList();
        if (files != null && files.length != 0) {
            for (String file : files) {
                if (file != null && file.length() != 0) {
                    appContext.deleteFile(file);
                }
            }
        }
    }

    /**
     * Per-root preamp factor, resolved like getPlaybackSpeed.
     */
    public float getPreampFactor() {
        if (useCustomAudioFolders && currentRootFolder != null) {
            ArrayList<String> roots = audioRootFolders;
            if (roots != null && roots.size() != 0) {
                RootFolderSettings settings = rootFolderSettings.get(currentRootFolder.getAbsolutePath());
                if (settings == null) {
                    settings = new RootFolderSettings();
                    rootFolderSettings.put(currentRootFolder.getAbsolutePath(), settings);
                }
                return settings.preampFactor;
            }
        }
        return preampFactor;
    }

    /**
     * Drops the folder and everything below it from every cached track list; an error ends the
     * pass.
     */
    public void removeFromTrackCache(FileItem folder) {
        if (folder != null) {
            Map<File, List<File>> tracks = tracksByFolder;
            if (tracks != null) {
                try {
                    for (Map.Entry<File, List<File>> entry : tracks.entrySet()) {
                        Iterator<File> iterator = entry.getValue().iterator();
                        while (iterator.hasNext()) {
                            // Removes every cached track that is the folder or lies inside it, in
                            // every folder's list. The trailing separator keeps sibling folders
                            // sharing the name prefix.
                            String path = iterator.next().getAbsolutePath();
                            if (path.equals(folder.folder.getAbsolutePath())
                                    || path.startsWith(folder.folder.getAbsolutePath() + File.separator)) {
                                iterator.remove();
                            }
                        }
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Empties the shuffle cache and both track caches. The cached shuffle folder is kept, but an
     * empty list is never reused, so the next request rebuilds it.
     */
    public void clearCaches() {
        cachedShuffleList = new ArrayList<>();
        tracksByFolder.clear();
        allTracks.clear();
    }

    /**
     * Removes track from playlist, saves it and returns the save result. For favorites it also
     * updates favoriteFiles, the track flag and favoritesEntry, and notifies the UI. The service
     * releases the track when it is the current one.
     */
    public boolean removeFromPlaylist(FileItem playlist, FileItem track, PlayerService service) {
        if (playlist != null && playlist.folder != null && track != null) {
            File file = track.folder;
            if (file != null) {
                playlist.files.remove(file);
                playlist.orderedFiles.remove(track.folder);
                if (playlist.isFavorites) {
                    favoriteFiles.remove(track.folder);
                    track.isPlayable = false;
                    FileItem favorites = favoritesEntry;
                    if (favorites != null) {
                        List<File> files = favorites.files;
                        if (files != null) {
                            files.remove(track.folder);
                            favoritesEntry.orderedFiles.remove(track.folder);
                        }
                    }
                    sendMessage(HandlerMessage.UPDATE_NOTIFICATION);
                    sendMessage(HandlerMessage.UPDATE_FAVORITES_BUTTONS);
                    sendMessage(HandlerMessage.REFRESH_VISIBLE_LIST_ITEMS);
                }
                playlist.updateInfo();
                if (service != null) {
                    service.releaseIfCurrent(track);
                }
                return PlaylistFiles.savePlaylist(playlist, getPlaylistsDir(playlist.isFavorites));
            }
        }
        return false;
    }

    public boolean isFolderItemCached(File file) {
        return folderMap.containsKey(file);
    }

    public void removeHandler(Handler handler) {
        if (handler != null && handlers != null) {
            synchronized (handlerLock) {
                handlers.remove(handler);
            }
        }
    }

    /**
     * If the track is a favorite, removes it from favorites and saves them. It then removes the
     * track from playlist in memory and drops its folderMap entry.
     */
    public void removeTrackFromPlaylist(FileItem track, FileItem playlist) {
        if (track != null && playlist != null && track.mode == 2 && playlist.files != null) {
            if (isInFavorites(track)) {
                removeFromPlaylist(favoritesEntry, track, null);
                PlaylistFiles.savePlaylist(favoritesEntry, getPlaylistsDir(true));
            }
            playlist.files.remove(track.folder);
            playlist.orderedFiles.remove(track.folder);
            folderMap.remove(track.folder);
        }
    }

    public boolean createPlaylist(String name) {
        File file = new File("playlist://" + name);
        if (folderMap.containsKey(file)) {
            return true;
        }
        File directory = getPlaylistsDir(false);
        if (directory != null && directory.exists() && directory.isDirectory() && directory.canWrite()) {
            File playlistFile = new File(directory, name + ".m3u");
            if (!playlistFile.exists()) {
                try {
                    if (!playlistFile.createNewFile()) {
                        return false;
                    }
                } catch (IOException e) {
                    return false;
                }
            }
            FileItem playlist = new FileItem(file, 3, FileItem.playlistsView, true);
            playlist.changed = true;
            playlist.isPlaylist = true;
            playlist.playlistName = name;
            playlist.files = new ArrayList<>();
            playlist.updateInfo();
            playlistFiles.add(0, playlist.folder);
            folderMap.put(playlist.folder, playlist);
            PlaylistFiles.writeFileList(playlistFiles, new File(instance.getPlaylistsDir(false).getParentFile(), "playlists.properties"));
            return true;
        }
        return false;
    }

    public FolderScanner getFolderScanner() {
        if (folderScanner == null && appContext != null) {
            folderScanner = new FolderScanner(appContext, this);
        }
        return folderScanner;
    }

    public void cancelMessages(HandlerMessage type) {
        if (handlers == null) {
            return;
        }
        synchronized (handlerLock) {
            for (Handler handler : handlers) {
                handler.removeMessages(type.ordinal());
            }
        }
    }

    public File deleteFolderProperties(FileItem item) {
        if (item != null) {
            AppState state = instance;
            if (state != null) {
                FileItem current = state.currentFolderEntry;
                if (current != null && current.isFavorites) {
                    clearFavoritesPlaybackState();
                    state.currentFolderEntry.hasProgress = Boolean.FALSE;
                    state.sendMessage(HandlerMessage.REFRESH_ALL_LIST_ITEMS);
                    return null;
                }
                if (state.getAppDirectory() != null) {
                    File propertiesFile = item.getPropertiesFile(instance.getAppDirectory());
                    if (propertiesFile.exists()) {
                        propertiesFile.delete();
                    }
                }
                String path = item.folder.getAbsolutePath();
                if (item.mode == 2) {
                    File parent = item.parentFolder;
                    if (parent != null) {
                        path = parent.getAbsolutePath();
                    }
                }
                File progressFile = new File(path, ".music_folder_player.properties");
                if (progressFile.exists() && !progressFile.delete()) {
                    AppLog.warn("MFP.AppState", "Could not delete progress file: " + progressFile.getAbsolutePath());
                    return progressFile;
                }
                int kind = item.mode;
                if (kind == 2 && item.parentFolder != null) {
                    item = instance.resolveFolderItem(item);
                } else if (item.isFavorites) {
                    new File(instance.playlistsDir.getParentFile(), favoritesPlaylistName + ".properties").delete();
                } else if (kind == 3 && instance.playlistsDir != null) {
                    new File(instance.playlistsDir, item.folder.getName() + ".properties").delete();
                }
                if (instance.getAppDirectory() != null && item != null) {
                    File propertiesFile = item.getPropertiesFile(instance.getAppDirectory());
                    if (propertiesFile != null && propertiesFile.exists()) {
                        propertiesFile.delete();
                    }
                }
                if (item != null) {
                    item.lastPlayedFile = null;
                    item.hasProgress = Boolean.FALSE;
                    item.lastPosition = 0;
                }
                instance.sendMessage(HandlerMessage.REFRESH_ALL_LIST_ITEMS);
            }
        }
        return null;
    }

    // Removes up to half of the list, taking the most recently played files first.
    public void removeRecentFiles(List<File> list) {
        if (list == null) {
            return;
        }
        int maxRemovals = list.size() / 2 + 1;
        Set<File> set = new HashSet<>(list);
        int removed = 0;
        for (File file : recentFiles) {
            if (removed >= maxRemovals) {
                break;
            }
            if (set.contains(file) && list.remove(file)) {
                removed++;
            }
        }
    }

    public void moveFolderItem(File from, File to) {
        Map<File, FileItem> map = folderMap;
        if (map != null && from != null && to != null) {
            FileItem item = map.get(from);
            if (item == null) {
                return;
            }
            folderMap.put(to, item);
        }
    }

    public static String getEditionName(boolean fullVersion) {
        return "MusicFolderPlayer-free";
    }

    public void updatePlaylistsOnWindowFocus() {}

    public class LibraryLoadThread extends Thread {
        private boolean rescan = false;
        private boolean fullScan = false;

        public LibraryLoadThread(boolean rescan, boolean fullScan) {
            this.rescan = rescan;
            this.fullScan = fullScan;
        }

        @Override
        public void run() {
            Looper.prepare();
            AppState.this.libraryLoadAborted = false;
            AppState.this.loadLibrary(rescan, fullScan);
            AppState.this.libraryLoaded = true;
        }
    }

    private class RootScanThread extends Thread {
        private boolean keepExisting = false;
        private boolean notifyFinished = false;
        private boolean background = false;

        public RootScanThread(boolean keepExisting, boolean notifyFinished, boolean background) {
            this.keepExisting = keepExisting;
            this.notifyFinished = notifyFinished;
            this.background = background;
        }

        @Override
        public void run() {
            Looper.prepare();
            AppState.this.libraryLoadAborted = false;
            List<File> added = AppState.this.reloadRootFolders(true, keepExisting);
            AppState.this.rootFoldersScanned = true;
            AppState.this.savePreferences();
            if (keepExisting && !background) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {}
            }
            if (notifyFinished) {
                AppState.this.sendMessage(HandlerMessage.ROOT_FOLDER_SCAN_FINISHED);
            }
            if (background && added != null && added.size() > 0) {
                AppState.this.sendMessage(HandlerMessage.ROOT_BACKGROUND_FOLDER_SCAN_FINISHED);
            }
        }
    }

    private class ShuffleScanThread extends Thread {
        public ShuffleScanThread() {}

        @Override
        public void run() {
            if (AppState.shuffleScanRunning) {
                AppState.this.sendMessage(HandlerMessage.SHUFFLE_SCAN_FINISHED);
                return;
            }
            AppState.shuffleScanRunning = true;
            if (AppState.this.backgroundWorkActive) {
                if (AppState.instance.shuffleFolderEntry != null) {
                    AppState.this.folderScanner.scanFolderAndSave(AppState.this.shuffleFolderEntry.folder);
                } else {
                    AppState.this.folderScanner.rescanSavedFolders();
                }
            }
            AppState.this.sendMessage(HandlerMessage.SHUFFLE_SCAN_FINISHED);
            AppState.shuffleScanRunning = false;
        }
    }

    private class FolderListThread extends Thread {
        public boolean running;
        private File folder;

        public FolderListThread(File folder) {
            this.folder = folder;
        }

        @Override
        public void run() {
            if (AppState.this.backgroundWorkActive) {
                running = true;
                AppState.this.folderScanner.cacheMediaFolders(folder);
                running = false;
            }
        }
    }

    // Loads details of queued folders; ends after 20 seconds without work.
    private class FolderDetailsThread extends Thread {
        public FolderDetailsThread() {}

        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            Looper.prepare();
            long lastActivity = System.currentTimeMillis();
            while (true) {
                if (!AppState.this.backgroundWorkActive
                        || AppState.this.folderDetailsQueue.size() == 0 && System.currentTimeMillis() - lastActivity >= 20000L) {
                    return;
                }
                FileItem entry = AppState.this.folderDetailsQueue.poll();
                if (entry != null) {
                    File folder = entry.folder;
                    if (folder != null && (folder.isDirectory() || entry.showPlaylists || entry.isFavorites
                            || entry.isPlaylists || entry.isPlaylist) && entry.subfolderList != null) {
                        lastActivity = System.currentTimeMillis();
                        if (!entry.showItemCounts_) {
                            FileItem loaded = AppState.this.getFolderItem(entry.folder);
                            if (loaded == null) {
                                continue;
                            }
                            if (AppState.instance != null && AppState.instance.currentFolderEntry != null
                                    && entry == AppState.instance.currentFolderEntry) {
                                AppState.this.sendMessage(HandlerMessage.UPDATE_LIST_ENTITY_ADAPTER);
                            }
                            entry = loaded;
                        }
                        ArrayList<File> folders;
                        synchronized (AppState.this.listLock) {
                            folders = (ArrayList<File>) entry.subfolderList.clone();
                        }
                        if (entry.isFavorites && entry.files != null) {
                            folders = new ArrayList<>();
                            for (File file : entry.files) {
                                if (file != null && file.exists()) {
                                    File parentFile = file.getParentFile();
                                    if (!folders.contains(parentFile)) {
                                        folders.add(parentFile);
                                    }
                                }
                            }
                        }
                        if (entry.isPlaylists) {
                            ArrayList<File> trackFolders = new ArrayList<>();
                            for (File file : folders) {
                                FileItem playlist = AppState.this.findFolderItem(file, false);
                                if (playlist != null) {
                                    List<File> tracks = playlist.files;
                                    if (tracks == null) {
                                        continue;
                                    }
                                    for (File track : tracks) {
                                        File parentFile = track.getParentFile();
                                        if (!trackFolders.contains(parentFile)) {
                                            trackFolders.add(parentFile);
                                        }
                                    }
                                }
                            }
                            folders = trackFolders;
                        }
                        for (File file : folders) {
                            if (AppState.this.folderMap.containsKey(file)) {
                                FileItem item = AppState.this.folderMap.get(file);
                                if (item != null && !item.showItemCounts_) {
                                    if (AppState.this.getFolderItem(item.folder) != null) {
                                        AppState.this.sendMessageWithObject(HandlerMessage.DETAILS_SCAN_FINISHED, item);
                                    }
                                } else if (item != null && System.currentTimeMillis() - item.timestamp < 5000L) {
                                    AppState.this.sendMessageWithObject(HandlerMessage.DETAILS_SCAN_FINISHED, item);
                                }
                            } else {
                                AppState.this.getFolderItem(file);
                            }
                            if (!entry.isFavorites && !entry.isPlaylists || AppState.instance == null) {
                                continue;
                            }
                            FileItem item = AppState.this.getFolderItem(file);
                            if (AppState.instance != null && item != null) {
                                AppState.instance.loadTracksFromMediaStore(item, false);
                            }
                        }
                        continue;
                    }
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {}
            }
        }
    }

    public enum ListViewAdType {
        UNSET,
        BANNER,
        NATIVE
    }
}
