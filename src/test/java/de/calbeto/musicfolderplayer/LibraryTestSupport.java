package de.calbeto.musicfolderplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Folder trees of tiny audio files, the root-folder preferences, and a handler that records what
 * AppState sends; AppState's singleton is dropped between tests.
 */
class LibraryTestSupport {

    /** Each test gets a new application: reset() points this at the current one. */
    static Context context = RuntimeEnvironment.getApplication();
    static final List<HandlerMessage> messages = new ArrayList<>();
    static final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(HandlerMessage.values()[msg.what]);
        }
    };

    static File file(File parent, String path) throws IOException {
        File file = new File(parent, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    static SharedPreferences.Editor preferences(File... rootFolders) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("useCustomAudioFolders", true);
        for (int i = 0; i < rootFolders.length; i++) {
            editor.putString("audioRootFolder_" + i, rootFolders[i].getAbsolutePath());
        }
        return editor;
    }

    /** Runs the main looper until the message arrived or the time is up. */
    static boolean await(HandlerMessage message) throws InterruptedException {
        for (int i = 0; i < 200 && !messages.contains(message); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return messages.contains(message);
    }

    static void reset() throws Exception {
        Field instance = AppState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        messages.clear();
        context = RuntimeEnvironment.getApplication();
    }
}
